package ad.types;

/**
 * Which part of an ad a view shows: the start card, the video itself or the end card.
 */
public enum AdType {
    AD_TYPE_START_CARD,
    AD_TYPE_TELLALIN,
    AD_TYPE_END_CARD
}
