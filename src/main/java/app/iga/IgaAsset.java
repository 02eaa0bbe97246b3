// One in-game-ad slot: its size and type, the campaign URLs and the downloaded file paths.
package app.iga;

public class IgaAsset {

    public String offerId = "";
    public String path = "";
    public String iconPath = "";
    public String fuClickUrl = "";
    public String callToActionUrl = "";
    public String iconUrl = "";
    public String errorMessage = "";
    public int width;
    public int height;
    public int igaType;
    /**
     * This is null until create sets it, while the string fields above start as "".
     */
    public String igaContainerType;

    /**
     * Creates the slot named containerType ("FU", "BANNER", ...) of the given size; igaType is 1
     * for FU and 2 for the others.
     */
    public static IgaAsset create(String containerType, int width, int height, int igaType) {
        IgaAsset asset = new IgaAsset();
        asset.igaContainerType = containerType;
        asset.width = width;
        asset.height = height;
        // igaType is stored as given and not derived from containerType, so the caller must pass a
        // value that matches.
        asset.igaType = igaType;
        return asset;
    }
}
