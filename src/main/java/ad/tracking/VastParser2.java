/*
 * Parses VAST ad responses, given either as XML text or as a URL to fetch, into the public fields
 * of one VastParser2 instance: tracker URLs grouped by event name, media files, companions, icons,
 * cards and many settings read from an extension element. parseVast drives the work. It creates
 * the DOM parser and the XPath evaluator that every evaluate helper and the nested Companion and
 * Card constructors use, so it must run before any of them. It follows Wrapper documents by
 * fetching their VASTAdTagURI until it reaches an InLine ad, an error or the depth limit. Results
 * from every document in the chain build up in the same lists and maps, and the outcome is
 * reported through errorCode, which stays 0 on success. resolveTemplate can then fill an HTML
 * template with the resolved tag and analytics values.
 */
package ad.tracking;

import android.content.Context;

import ad.html.AdAssetLoader;
import exceptions.AdException;
import ad.event.VideoEvent;
import logging.Logger;
import app.model.AdContent;
import app.model.Hotspot;
import app.session.SessionManager;
import app.task.HttpRequest;
import ad.util.AdRequestUtils;
import ad.util.AdUtils;
import ad.util.HttpClient;
import ads.om.VerificationVendor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance holds the result of a single parseVast call. It is Serializable, but its DOM
 * builder and XPath evaluator are transient and exist only after parseVast has run on this
 * instance.
 */
public class VastParser2 implements Serializable {
    /**
     * Shared by every instance; the static block below sets its entity handling before any builder
     * is created from it.
     */
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    public static final XPathFactory xPathFactory = XPathFactory.newInstance();
    /**
     * Paired by position with emptyReplacements for StringUtils.replaceEach, so line feeds, CRLF
     * pairs, carriage returns and spaces are all deleted from VPAID and x-MP4 media URLs.
     */
    public static final String[] newlineChars = {"\n", "\r\n",
            "\r", " "};
    public static final String[] emptyReplacements = {"", "", "", ""};
    /**
     * Attribute names the Companion constructor looks up, in this order, on each Companion
     * element.
     */
    public static final List<String> companionAttributes = Arrays.asList("id", "width", "height",
            "expandedWidth", "expandedHeight", "sequence");
    /**
     * Tracker URLs keyed by event name, such as "Impression", "Error", "ClickTracking",
     * "CustomClick" or a Tracking element's event attribute. The lists grow across every document
     * of a wrapper chain, so a wrapper's impressions and the inline ad's impressions end up in the
     * same list.
     */
    public Map<String, List<Tracker>> trackers = new HashMap<>();
    /**
     * Filled by parseMediaFiles. The list object is final, but its contents grow with each inline
     * document parsed; selectMediaFile picks from it.
     */
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    public String clickThroughUrl;
    public String adTitle = "";
    /**
     * Grows across the wrapper chain, because parseCompanions appends for wrappers and for the
     * inline document alike.
     */
    public List<Companion> companions = new ArrayList<>();
    /**
     * Filled by parseIcons, which removes earlier entries whose program attribute matches a newly
     * added icon.
     */
    public List<AdContent> icons = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    /**
     * Taken from the vc element of the custom extension; it stays 0.0 when that element is
     * missing, and a non-numeric value also yields 0.0.
     */
    public double viewCost = 0.0;
    public String analytics = "";
    public String analyticsKey = "";
    public String analyticsData = "";
    public String nielsenKey = "";
    public String nielsenUrl = "";
    public String nielsenCi = "";
    public String nielsenCa = "";
    public String nielsenPlacementId = "";
    public String nielsenCreativeId = "";
    public String viewabilityAction = "";
    public String extraActions = "";
    public String invalidCachedOfferIds = "";
    public String gratificationInfo = "";
    public String gratificationTime = "";
    public String webViewBaseUrl = "";
    /**
     * Outcome code, 0 when there is no error. The parse methods set 100 for unparseable XML, 101
     * for a root that is not VAST, 102 for a missing or unsupported version, 300 for an Ad with
     * neither Wrapper nor InLine, 301 for empty content, 302 when the chain is still a wrapper
     * after the depth limit, 303 for a missing Ad, and 405 when no linear creative has a usable
     * media file.
     */
    public int errorCode = 0;
    public double adOverlayDimensionRatio;
    public String adOverlayUrl;
    /**
     * Starts as the argument to parseVast, which may be XML text or a URL. Each Wrapper replaces
     * it with its VASTAdTagURI, and a fetched URL is stored with its macros filled in. After
     * parsing it holds the last tag or XML text used, which resolveTemplate reads.
     */
    public String vastTagUri;
    public String adId = "";
    public String durationText = "";
    public Duration duration;
    public String videoPlacementType;
    public boolean is360Video;
    public String adParameters = "";
    /**
     * Stays -1000.0 unless a skipoffset attribute or a SkipOffset extension element is parsed;
     * parsed values are in milliseconds.
     */
    public Double skipOffset = -1000.0;
    public List<Hotspot> hotspots = new ArrayList<>();
    public String hapticFeedback = "";
    public String cpiRules = "";
    public String bundleName = "";
    public String gestureInfo = "";
    public String moatImpressions = "";
    public boolean coppaEnabled = false;
    public boolean imaTracking = false;
    /**
     * Defaults to true and is changed only by the extension flag element, whose text must be
     * exactly "1" to keep it true.
     */
    public boolean omidEnabled = true;
    public boolean canZoom = false;
    public boolean canOpenExternal = false;
    public boolean canAutoPlay = false;
    public boolean canScroll = false;
    public boolean shouldAskPermission = true;
    /**
     * Every Extension element of every parsed document, serialized with nodeToString in document
     * order.
     */
    public List<String> extensionXml = new ArrayList<>();
    public String resolvedTemplate;
    public String vastVersion = "2.0";
    public List<VastParser.Survey> adCardList = new ArrayList<>();
    public List<String> verificationScriptUrls = new ArrayList<>();
    public String universalAdIdRegistry = "unknown";
    public String universalAdIdValue = "unknown";
    public List<String> categoryCodes = new ArrayList<>();
    public long expiresSeconds = 0L;
    public String trackId = "";
    public String serverUa = "";
    public String deviceIp = "";
    public String omidPartner = "";
    public String playerCapability = "";
    public String inventoryState = "";
    public String gdprConsent = "";
    public String vastVersions = "";
    public String apiFrameworks = "";
    public String verificationVendors = "";
    public String clientUa = "";
    public String supportedExtension = "";
    public String mimeType = "";
    public String clickType = "";

    // --- Ad Verifications---
    public List<VerificationVendor> verifications = new ArrayList<>();
    /**
     * Created by parseVast on each call; being transient, it is not part of the serialized state.
     */
    public transient DocumentBuilder documentBuilder;
    /**
     * Created by parseVast. Relative expressions in the parse methods are evaluated against the
     * node passed in, so "Impression" selects direct children of that node only.
     */
    public transient XPath xPath;
    /**
     * Set by findLinearNode when the chosen linear creative offers a JavaScript VPAID media file
     * and no MP4 file. It switches parseMediaFiles to VPAID files and makes the inline parse skip
     * the click-through, and for version 3 the icons as well. Only findLinearNode sets it and
     * nothing clears it, so it stays set for later documents of the same instance.
     */
    public boolean vpaidJsPresent;

    static {
        Arrays.asList("AdID", "sequence");
        new VastParser2(303);
        // the parsed XML comes from remote servers, so external entities stay unresolved
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // An unsupported feature is only logged, so class initialisation still completes and
            // setExpandEntityReferences below still runs.
            Logger.error("Could not disable external entities", e);
        }
        documentBuilderFactory.setExpandEntityReferences(false);
    }

    /**
     * Starts with error code 0, meaning no error yet.
     */
    public VastParser2() {
        this(0);
    }

    /**
     * Lets a caller create an instance that already carries an error code; the VPAID flag always
     * starts false.
     */
    public VastParser2(int errorCode) {
        this.errorCode = errorCode;
        this.vpaidJsPresent = false;
    }

    /**
     * Converts duration text by splitting it on colons and dots. A single part is read as whole
     * seconds, so "15" gives 15 seconds, and a single non-numeric part makes Long.parseLong throw
     * NumberFormatException. Null, empty text and two-part text such as "1:30" give Duration.ZERO.
     * With three or more parts, the first three are hours, minutes and seconds and any fraction is
     * dropped: "00:01:30.500" splits into 00, 01, 30 and 500, and yields hours 0, minutes 1 and
     * seconds 30.
     */
    public static Duration parseDuration(String durationText) {
        Duration duration = Duration.ZERO;
        if (durationText != null) {
            String pattern = ":|\\.";
            String[] timeParts = durationText.split(pattern);
            if (StringUtils.isNotEmpty(durationText) && timeParts.length == 1) {
                duration = Duration.ofSeconds(Long.parseLong(durationText));
            } else if (timeParts.length < 3) {
                return duration;
            } else {
                int hourPosition = 0;
                int minPosition = 1;
                int secPosition = 2;
                duration = Duration.hours(ParseUtils.parseOrDefault(timeParts[hourPosition], 0L))
                        .minutes(ParseUtils.parseOrDefault(timeParts[minPosition], 0L))
                        .seconds(ParseUtils.parseOrDefault(timeParts[secPosition], 0L));
                Logger.info("Duration: {} " + duration.getTotalSeconds());
            }
        }
        return duration;
    }

    public static List getCompanionAttributes() {
        return companionAttributes;
    }

    /**
     * Serializes a DOM node back to XML text without an XML declaration, creating a new
     * Transformer on each call. Any failure is logged, and whatever was written so far is returned
     * instead of an exception, possibly the empty string.
     */
    public static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty("omit-xml-declaration", "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Throwable te) {
            Logger.error("nodeToString Transformer Exception ", te);
        }
        return sw.toString();
    }

    /**
     * Returns the first node the expression selects relative to parentNode, or null when nothing
     * matches. Evaluation errors, including a null xPath before parseVast has run, are logged and
     * also give null, so callers cannot tell a missing element from a failed lookup.
     */
    public Node evaluateNode(String xPathExpression, Node parentNode) {
        try {
            NodeList list = (NodeList) this.xPath.evaluate(xPathExpression, parentNode, XPathConstants.NODESET);
            if (list != null && list.getLength() > 0) {
                return list.item(0);
            }
            return null;
        } catch (Exception e) {
            Logger.error("Exception: ", e);
            return null;
        }
    }

    /**
     * The path is absolute, so whatever node is passed, only the first Ad under the document's
     * VAST root is used and any further Ad elements are ignored.
     */
    public Node findAd(Node rootNode) {
        return evaluateNode("/VAST/Ad[1]", rootNode);
    }

    /**
     * Entry point, looping once per VAST document. A value starting with "http" is fetched after
     * macro filling, and any other value is parsed as XML directly. Each document is dispatched by
     * version to parseAd, parseAdWithIcons or parseVast4. A false result with error code 0 means a
     * Wrapper whose VASTAdTagURI now sits in vastTagUri, and the loop fetches that next. The loop
     * stops on the first error, on an inline result, once imaTracking has been set by an
     * extension, or after the sixth document.
     */
    public void parseVast(String vastUrlContent, Context context) {
        try {
            // A fresh builder and evaluator are made on each call. If the factory cannot create
            // the builder, the method returns with errorCode unchanged and nothing parsed.
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            this.xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException e) {
            Logger.error("Could not initialize the document builder factory!!", e);
            return;
        }
        this.vastTagUri = vastUrlContent;
        // Counts documents in the chain, starting at 1. The version parsers read the ad id only
        // when it is 1, so the outermost Ad's id is the one kept.
        int index = 0;
        String vastTagUrlContent = "";
        while (true) {
            // Reset to true on every pass, so a document that fails before dispatch is not
            // mistaken for a wrapper by the depth-limit check after the try block.
            boolean acted = true;
            index = index + 1;
            if (this.vastTagUri != null && this.vastTagUri.startsWith("http")) {
                vastTagUrlContent = ""; // a failed fetch must not re-parse the previous document
                try {
                    this.vastTagUri = AdRequestUtils.fillVastMacros(this.vastTagUri, context, this);
                    Logger.info("VastTagURI: {} " + this.vastTagUri);
                    // A thrown AdException is only logged. The content then stays empty and the
                    // next check ends the loop with 301.
                    vastTagUrlContent = HttpClient.request(this.vastTagUri, "", new HttpRequest());
                } catch (AdException adExp) {
                    Logger.info(adExp);
                }
            } else {
                // Non-URL values are parsed as XML, including the original XML string and a
                // wrapper tag that does not start with "http". A Wrapper without VASTAdTagURI
                // leaves null here, which the next check treats as empty.
                vastTagUrlContent = this.vastTagUri;
            }
            if (StringUtils.isEmpty(vastTagUrlContent)) {
                Logger.error("Empty url content");
                this.errorCode = 301;
                break;
            }
            // set only when a wrapper was parsed and its target should be fetched next
            boolean followWrapper = false;
            ByteArrayInputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(vastTagUrlContent.getBytes(StandardCharsets.UTF_8));
                Element rootNode = this.documentBuilder.parse(inputStream).getDocumentElement();
                Node vastNode = findVastNode(rootNode);
                if (vastNode == null) {
                    Logger.error("XML is not VAST");
                    this.errorCode = 101;
                } else {
                    Logger.info("VAST element is present");
                    // parseVersion also stores the raw version text in vastVersion, so the
                    // following log shows the text rather than the number.
                    int version = parseVersion(vastNode);
                    if (version == 0) {
                        Logger.error("version is absent");
                        this.errorCode = 102;
                    } else {
                        Logger.info("vast version ---- {} " + this.vastVersion);
                        // Only the leading digit selects the branch. Version 4 goes to parseVast4,
                        // which records 102 and returns true, so such a document ends the loop.
                        switch (version) {
                            case 2:
                                acted = parseAd(index, rootNode);
                                break;
                            case 3:
                                acted = parseAdWithIcons(index, rootNode);
                                break;
                            case 4:
                                acted = parseVast4(index, rootNode);
                                break;
                            default:
                                Logger.error("incompatible vast version");
                                this.errorCode = 102;
                                break;
                        }
                        // Worked case: a wrapper at index 3 without error gives acted false and
                        // errorCode 0, so the loop fetches its tag next. The same wrapper at index
                        // 6 fails index <= 5, so the loop ends and 302 is recorded below. A
                        // missing Ad also returns false, but it sets 303, which blocks following.
                        followWrapper = !this.imaTracking && index <= 5 && !acted && this.errorCode == 0;
                    }
                }
            } catch (SAXException e) {
                // Malformed XML and a failure to read the byte stream both record 100.
                // followWrapper is still false, so the loop ends after the finally block.
                Logger.error("Exception: ", e);
                this.errorCode = 100;
            } catch (IOException e) {
                Logger.error("Exception: ", e);
                this.errorCode = 100;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.error("Could not close input stream", e);
                    }
                }
            }
            if (!followWrapper) {
                // still a wrapper after the depth limit: no ad
                if (index > 5 && !acted && this.errorCode == 0) this.errorCode = 302;
                break;
            }
        }
    }

    /**
     * Null nodes are skipped. Each other node becomes one MediaFile appended to mediaFiles, so
     * list order follows parse order.
     */
    public final void setMediaFile(Node node, int index) {
        if (node != null) {
            this.mediaFiles.add(new MediaFile(node));
        }
    }

    /**
     * Handles a VAST 2 document, returning true for an inline result and false otherwise. Inline
     * parsing reads impressions, errors and the title, then the first linear creative with a
     * playable media file. A Wrapper contributes impressions, errors, tracking from its first
     * linear creative, companions and extensions. It then hands its VASTAdTagURI to parseVast
     * through vastTagUri.
     */
    public final boolean parseAd(int vastCount, Node node) {
        Node adNode = findAd(node);
        if (adNode == null) {
            Logger.error("Ad element is absent");
            this.errorCode = 303;
            return false;
        }
        Logger.info("Ad element is present");
        if (vastCount == 1) {
            parseAdId(adNode);
            Logger.info("AD ID updated to: {} " + this.adId);
        }
        Node wrapperNode = findWrapper(adNode);
        if (wrapperNode == null) {
            Logger.info("This is not a wrapper.");
            Node inlineNode = findInlineNode(adNode);
            if (inlineNode != null) {
                Logger.info("This is inline VAST");
                parseImpressions(inlineNode);
                parseErrors(inlineNode);
                parseAdTitle(inlineNode);
                Node linearNode = findLinearNode(inlineNode);
                if (linearNode != null) {
                    // Must stay before parseTrackingEvents and parseExtensions, because both can
                    // reach parseOffset, which multiplies by this duration for percentage offsets.
                    parseDurationField(linearNode);
                    parseTrackingEvents(linearNode);
                    parseExtensions(inlineNode);
                    parseMediaFiles(linearNode);
                    parseAdParameters(linearNode);
                    // When the chosen creative is JavaScript VPAID, the click-through is not read
                    // and clickThroughUrl keeps its earlier value.
                    if (this.vpaidJsPresent) {
                        Logger.info("JS Vpaid present");
                    } else {
                        parseClickThrough(linearNode);
                    }
                } else {
                    Logger.error("No compatible linear node");
                    this.errorCode = 405;
                }
                // Companions are read even when no usable linear node exists, so a 405 result can
                // still carry companions.
                parseCompanions(inlineNode);
            } else {
                Logger.error("Inline Node Absent");
                this.errorCode = 300;
            }
            // Returning true ends parseVast's loop whether or not 405 or 300 was recorded above.
            return true;
        }
        Logger.info("This is a wrapper");
        // May be null when the Wrapper has no VASTAdTagURI; parseVast then finds empty content and
        // records 301.
        this.vastTagUri = findTagUri(wrapperNode);
        Logger.info("VastTagURI: {} " + this.vastTagUri);
        parseImpressions(wrapperNode);
        parseErrors(wrapperNode);
        // Takes the first Linear without checking its media files, unlike findLinearNode, so
        // wrappers never set the VPAID flag.
        Node linearNode = findFirstLinear(wrapperNode);
        if (linearNode != null) {
            parseTrackingEvents(linearNode);
        }
        parseCompanions(wrapperNode);
        parseExtensions(wrapperNode);
        return false;
    }

    /**
     * Needs duration set by parseDurationField first. Before that the field is null and the call
     * throws NullPointerException.
     */
    public double getDurationSeconds() {
        return this.duration.getTotalSeconds();
    }

    /**
     * Returns an offset in milliseconds. A percentage is applied to the parsed ad duration: "25%"
     * of a 40 second ad gives 40 * 25 / 100 * 1000 = 10000.0. Clock text needs at least three
     * colon- or dot-separated parts, and any fraction is dropped, so "00:00:05.750" gives 5000.0.
     * "5", "00:05", null and blank text all give 0.0.
     */
    public final Double parseOffset(String offsetText) {
        Duration duration;
        if (!StringUtils.isBlank(offsetText)) {
            if (offsetText.endsWith("%")) {
                double offset = ParseUtils.parseOrDefault(offsetText.substring(0, offsetText.length() - 1), Double.valueOf(0.0d));
                return Double.valueOf(((getDurationSeconds() * offset) / 100.0d) * 1000.0d);
            }
            String pattern = ":|\\.";
            String[] timeParts = offsetText.split(pattern);
            if (timeParts.length >= 3) {
                int hourPosition = 0;
                int minPosition = 1;
                int secPosition = 2;
                duration = Duration.hours(ParseUtils.parseOrDefault(timeParts[hourPosition], 0L)).minutes(ParseUtils.parseOrDefault(timeParts[minPosition], 0L)).seconds(ParseUtils.parseOrDefault(timeParts[secPosition], 0L));
            } else {
                duration = Duration.ZERO;
            }
        } else {
            duration = Duration.ZERO;
        }
        return Double.valueOf((double) duration.toMillis());
    }

    /**
     * Returns the trimmed text of the first match, or null when nothing matches, the text is empty
     * or the lookup throws. Whitespace-only text passes the emptiness check before trimming, so it
     * comes back as "" rather than null.
     */
    public String evaluateText(String xPathExpression, Node node) {
        try {
            NodeList list = (NodeList) this.xPath.evaluate(xPathExpression, node, XPathConstants.NODESET);
            if (list != null && list.getLength() > 0) {
                Logger.info("First element value: {} " + list.item(0).getTextContent());
                if (StringUtils.isNotEmpty(list.item(0).getTextContent())) {
                    return list.item(0).getTextContent().trim();
                }
            }
            return null;
        } catch (Exception e) {
            Logger.error("Exception: ", e);
            return null;
        }
    }

    /**
     * Builds one AdContent per Icon under Icons/Icon, reusing AdContent's setters for icon data.
     * Text holds the creative type, title the resource, summary the program, footer and previewUrl
     * the width and height, and callToAction and landingUrl the x and y positions. Rating and
     * averageRating hold the duration and offset in milliseconds, subtitle the click-through,
     * labels the click trackers and banners the view trackers. A Throwable aborts the remaining
     * icons and is only logged.
     */
    public final void parseIcons(Node node) {
        try {
            NodeList iconNodes = (NodeList) this.xPath.evaluate("Icons/Icon", node, XPathConstants.NODESET);
            if (iconNodes != null && iconNodes.getLength() != 0) {
                for (int i = 0; i < iconNodes.getLength(); i++) {
                    Node nodeAtIndex = iconNodes.item(i);
                    if (!(nodeAtIndex == null || nodeAtIndex.getAttributes() == null)) {
                        Node staticResourceNode = evaluateNode("StaticResource", nodeAtIndex);
                        String resourceContent = "";
                        String creativeType;
                        // StaticResource is preferred, and its creativeType defaults to
                        // "image/jpg" when the attribute is absent.
                        if (staticResourceNode != null) {
                            if (staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                                creativeType = staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                            } else {
                                creativeType = "image/jpg";
                            }
                            resourceContent = staticResourceNode.getTextContent();
                        } else {
                            creativeType = "";
                        }
                        // HTMLResource is tried only when the static resource is missing or blank,
                        // and its type then defaults to "text/html".
                        if (StringUtils.isBlank(resourceContent)) {
                            Node htmlResourceNode = evaluateNode("HTMLResource", nodeAtIndex);
                            if (htmlResourceNode != null) {
                                if (htmlResourceNode.getAttributes() != null && htmlResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                                    creativeType = htmlResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                                } else {
                                    creativeType = "text/html";
                                }
                                resourceContent = htmlResourceNode.getTextContent();
                            }
                        }
                        if (!StringUtils.isBlank(resourceContent)) {
                            resourceContent = resourceContent.trim();
                            AdContent adContent = new AdContent();
                            adContent.setText(creativeType);
                            adContent.setTitle(resourceContent);
                            // An icon is kept only when it has a non-empty program attribute.
                            // Icons without one are dropped entirely, whatever resource they
                            // carry.
                            if (!(nodeAtIndex.getAttributes().getNamedItem("program") == null || !StringUtils.isNotEmpty(nodeAtIndex.getAttributes().getNamedItem("program").getTextContent()))) {
                                adContent.setSummary(nodeAtIndex.getAttributes().getNamedItem("program").getTextContent().trim());
                                if (!(nodeAtIndex.getAttributes().getNamedItem("width") == null || !StringUtils.isNotEmpty(nodeAtIndex.getAttributes().getNamedItem("width").getTextContent()))) {
                                    adContent.setFooter(nodeAtIndex.getAttributes().getNamedItem("width").getTextContent().trim());
                                }
                                if (!(nodeAtIndex.getAttributes().getNamedItem("height") == null || !StringUtils.isNotEmpty(nodeAtIndex.getAttributes().getNamedItem("height").getTextContent()))) {
                                    adContent.setPreviewUrl(nodeAtIndex.getAttributes().getNamedItem("height").getTextContent().trim());
                                }
                                if (!(nodeAtIndex.getAttributes().getNamedItem("xPosition") == null || !StringUtils.isNotEmpty(nodeAtIndex.getAttributes().getNamedItem("xPosition").getTextContent()))) {
                                    adContent.setCallToAction(nodeAtIndex.getAttributes().getNamedItem("xPosition").getTextContent().trim());
                                }
                                if (!(nodeAtIndex.getAttributes().getNamedItem("yPosition") == null || !StringUtils.isNotEmpty(nodeAtIndex.getAttributes().getNamedItem("yPosition").getTextContent()))) {
                                    adContent.setLandingUrl(nodeAtIndex.getAttributes().getNamedItem("yPosition").getTextContent().trim());
                                }
                                if (nodeAtIndex.getAttributes().getNamedItem("duration") != null) {
                                    String iconDuration = nodeAtIndex.getAttributes().getNamedItem("duration").getTextContent();
                                    if (StringUtils.isNotEmpty(iconDuration)) {
                                        // Example: a duration of "00:00:05" gives 5000.0, and
                                        // "50%" of a 30 second ad gives 15000.0. Percentages need
                                        // the ad duration already parsed.
                                        adContent.setRating(parseOffset(iconDuration.trim()));
                                    }
                                }
                                if (nodeAtIndex.getAttributes().getNamedItem("offset") != null) {
                                    String iconOffset = nodeAtIndex.getAttributes().getNamedItem("offset").getTextContent();
                                    if (StringUtils.isNotEmpty(iconOffset)) {
                                        adContent.setAverageRating(parseOffset(iconOffset.trim()));
                                    }
                                }
                                // Ties the icon to the ad id read from the outermost Ad.
                                adContent.setPackageName(this.adId);
                                Node iconClicksNode = evaluateNode("IconClicks", nodeAtIndex);
                                if (iconClicksNode != null) {
                                    String iconClickThrough = evaluateText("IconClickThrough", iconClicksNode);
                                    // Click trackers are collected only when a non-blank
                                    // IconClickThrough exists, so tracking URLs on an icon without
                                    // a click-through are not stored.
                                    if (StringUtils.isNotBlank(iconClickThrough)) {
                                        adContent.setSubtitle(iconClickThrough.trim());
                                        NodeList iconClickTrackingNodes = (NodeList) this.xPath.evaluate("IconClickTracking", iconClicksNode, XPathConstants.NODESET);
                                        if (iconClickTrackingNodes != null && iconClickTrackingNodes.getLength() > 0) {
                                            List<Tracker> trackers = adContent.getLabels();
                                            for (int j = 0; j < iconClickTrackingNodes.getLength(); j++) {
                                                if (iconClickTrackingNodes.item(j) != null) {
                                                    String iconClickTrackingUrl = iconClickTrackingNodes.item(j).getTextContent();
                                                    if (StringUtils.isNotBlank(iconClickTrackingUrl)) {
                                                        trackers.add(new Tracker(iconClickTrackingUrl.trim()));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                NodeList iconViewtracking = (NodeList) this.xPath.evaluate("IconViewTracking", nodeAtIndex, XPathConstants.NODESET);
                                if (iconViewtracking != null && iconViewtracking.getLength() > 0) {
                                    List<Tracker> viewTrackers = adContent.getBanners();
                                    for (int k = 0; k < iconViewtracking.getLength(); k++) {
                                        if (iconViewtracking.item(k) != null) {
                                            String iconViewtrackingUrl = iconViewtracking.item(k).getTextContent();
                                            if (StringUtils.isNotBlank(iconViewtrackingUrl)) {
                                                viewTrackers.add(new Tracker(iconViewtrackingUrl.trim()));
                                            }
                                        }
                                    }
                                }
                                // Icons with the same program, compared ignoring case, are
                                // gathered during the loop and passed to removeAll only after the
                                // new icon is added. Removing inside the for-each over icons would
                                // throw ConcurrentModificationException.
                                List<AdContent> deleteIcons = new ArrayList<>();
                                for (AdContent finalIcon : this.icons) {
                                    if (StringUtils.isNotEmpty(adContent.getSummary()) && adContent.getSummary().equalsIgnoreCase(finalIcon.getSummary())) {
                                        deleteIcons.add(finalIcon);
                                    }
                                }
                                this.icons.add(adContent);
                                this.icons.removeAll(deleteIcons);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Logger.error("Exception: ", th);
        }
    }

    /**
     * VAST 3 variant of parseAd. It follows the same flow and adds the skipoffset attribute and
     * CustomClick trackers for inline ads. Icons are read from the linear creative in both inline
     * documents and wrappers. Returns true for inline results and false for wrappers or a missing
     * Ad (303).
     */
    public final boolean parseAdWithIcons(int i, Node node) {
        Node adNode = findAd(node);
        Logger.info("AdNode: {} " + (adNode == null ? null : adNode.getTextContent()));
        if (adNode != null) {
            Logger.info("Ad element is present");
            if (i == 1) {
                parseAdId(adNode);
                Logger.info("AD ID updated to: {} " + this.adId);
            }
            Node wrapperNode = findWrapper(adNode);
            if (wrapperNode == null) {
                Logger.info("This is inline VAST");
                Node inLineNode = findInlineNode(adNode);
                Logger.info("Inline node: {} " + (inLineNode == null ? null : inLineNode.getTextContent()));
                if (inLineNode != null) {
                    Logger.info("This is inline VAST");
                    parseImpressions(inLineNode);
                    parseErrors(inLineNode);
                    parseAdTitle(inLineNode);
                    Node linearNode = findLinearNode(inLineNode);
                    Logger.info("Supported linear node: {} " + (linearNode == null ? null : linearNode.getTextContent()));
                    if (linearNode != null) {
                        parseDurationField(linearNode);
                        parseTrackingEvents(linearNode);
                        // Runs after parseDurationField so percentage offsets can resolve. It also
                        // runs before parseExtensions, so a SkipOffset extension element overrides
                        // the linear attribute.
                        parseSkipOffset(linearNode);
                        parseExtensions(inLineNode);
                        parseMediaFiles(linearNode);
                        parseAdParameters(linearNode);
                        parseCustomClicks(linearNode);
                        if (this.vpaidJsPresent) {
                            Logger.error("JS Vpaid present");
                        } else {
                            // Icons and the click-through are skipped when the chosen creative is
                            // JavaScript VPAID.
                            parseIcons(linearNode);
                            parseClickThrough(linearNode);
                        }
                    } else {
                        Logger.error("No compatible linear node");
                        this.errorCode = 405;
                    }
                    parseCompanions(inLineNode);
                } else {
                    Logger.error("Inline Node Absent");
                    this.errorCode = 300;
                }
                return true;
            }
            Logger.info("This is a wrapper");
            this.vastTagUri = findTagUri(wrapperNode);
            Logger.info("VastTagURI: {} " + this.vastTagUri);
            parseImpressions(wrapperNode);
            parseErrors(wrapperNode);
            Node linearNode = findFirstLinear(wrapperNode);
            if (linearNode != null) {
                parseTrackingEvents(linearNode);
                // Icons on a wrapper's first linear creative are stored too; duplicates by program
                // are handled inside parseIcons.
                parseIcons(linearNode);
            }
            parseCompanions(wrapperNode);
            parseExtensions(wrapperNode);
            return false;
        }
        Logger.error("Ad element is absent");
        this.errorCode = 303;
        return false;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public Node findInlineNode(Node node) {
        return evaluateNode("InLine", node);
    }

    /**
     * Like evaluateNode, but returns every match. Null signals an XPath expression error and an
     * empty list signals no match, so callers check both.
     */
    public NodeList evaluateNodeList(String xPathExpression, Node node) {
        NodeList list;
        try {
            list = (NodeList) this.xPath.evaluate(xPathExpression, node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
            list = null;
        }
        return list;
    }

    /**
     * Stores the offset in milliseconds. Blank or two-part text stores 0.0, which replaces the
     * -1000.0 default.
     */
    public final void setSkipOffset(String offset) {
        this.skipOffset = parseOffset(offset);
    }

    /**
     * Accepts VAST 4 documents only to reject them: it records 102 and returns true, so
     * parseVast's loop stops instead of treating the document as a wrapper.
     */
    public boolean parseVast4(int unUsed, Node unUsed2) {
        this.errorCode = 102;
        return true;
    }

    public List<MediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    /**
     * Picks the first linear creative that can be played. A creative with a non-empty MP4 or x-MP4
     * media file wins. Failing that, one with a JavaScript VPAID file is returned and sets
     * vpaidJsPresent. A creative with only a shockwave-flash VPAID file is logged and passed over.
     * Null is returned when no creative qualifies, and callers turn that into 405.
     */
    public final Node findLinearNode(Node node) {
        try {
            NodeList creatives = (NodeList) this.xPath.evaluate("Creatives/Creative/Linear", node, XPathConstants.NODESET);
            // Each creative is tested in full before the next one, so a JavaScript VPAID creative
            // listed first is chosen over an MP4 creative listed second.
            for (int i = 0; i < creatives.getLength(); i++) {
                Node nodeAtIndex = creatives.item(i);
                String mediaPathText = evaluateText("MediaFiles/MediaFile[@type=\"video/mp4\"]", nodeAtIndex);
                if (mediaPathText == null) {
                    mediaPathText = evaluateText("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", nodeAtIndex);
                }
                if (mediaPathText != null) {
                    Logger.info("Valid linear node: {} " + mediaPathText);
                    return nodeAtIndex;
                }
                String vpaidJsText = evaluateText("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", nodeAtIndex);
                if (vpaidJsText != null) {
                    Logger.info("Valid JS vpaid linearNode : {} " + vpaidJsText);
                    this.vpaidJsPresent = true;
                    return nodeAtIndex;
                }
                String vpaidShockwaveText = evaluateText("MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]", nodeAtIndex);
                if (vpaidShockwaveText != null) {
                    Logger.info("Vpaid type application/javascript : {} " + vpaidShockwaveText);
                }
            }
            return null;
        } catch (XPathExpressionException xPathExpressionException) {
            Logger.error("Exception: ", xPathExpressionException);
            return null;
        }
    }

    /**
     * Chooses the media file to play. The first "video/mp4" entry ends the search. Otherwise the
     * last "video/x-mp4" entry seen is kept, and otherwise the first entry, such as a VPAID
     * script. With [x-mp4 A, x-mp4 B, mp4 C] the result is C, and with [x-mp4 A, x-mp4 B] it is B.
     * The list must not be empty, because get(0) throws IndexOutOfBoundsException.
     */
    public MediaFile selectMediaFile() {
        MediaFile mp4MediaFile = null;
        MediaFile xMp4MediaFile = null;
        for (MediaFile mediaFile : this.mediaFiles) {
            if ("video/mp4".equalsIgnoreCase(mediaFile.getType())) {
                mp4MediaFile = mediaFile;
                break;
            }
            if ("video/x-mp4".equalsIgnoreCase(mediaFile.getType())) {
                xMp4MediaFile = mediaFile;
            }
        }
        if (mp4MediaFile != null) {
            xMp4MediaFile = mp4MediaFile;
        } else if (xMp4MediaFile == null) {
            xMp4MediaFile = this.mediaFiles.get(0);
        }
        return xMp4MediaFile;
    }

    /**
     * The path is absolute, so the node passed in only supplies the document.
     */
    public Node findVastNode(Node node) {
        return evaluateNode("/VAST", node);
    }

    /**
     * Builds the HTML that plays the ad by filling the loaded VPAID template, returning "" when
     * either the tag or the template is not a valid string. A URL tag is first run through
     * VpaidResolver to get resolved content, and if that throws, the URL itself is used. Four
     * markers are then replaced, and the result is also kept in resolvedTemplate.
     */
    public String resolveTemplate() {
        String vastTag = this.vastTagUri;
        if (!AdUtils.isValidString(vastTag)) {
            return "";
        }
        String template = AdAssetLoader.vpaidHtml;
        if (!AdUtils.isValidString(template)) {
            return "";
        }
        String resolvedVast;
        if (vastTag.startsWith("http")) {
            try {
                VpaidResolver res = new VpaidResolver();
                res.setParser(this);
                resolvedVast = res.resolve();
            } catch (Throwable e) {
                Logger.error("VPAID Wrapper to inline failed,use wrapper now ", e);
                resolvedVast = this.vastTagUri;
            }
        } else {
            resolvedVast = this.vastTagUri;
        }
        // Computed after resolution, so a URL that resolved to XML is marked "false" and the
        // template receives the XML text.
        boolean isUrl = resolvedVast.startsWith("http");
        // Each session placeholder becomes the current session id, or "" when SessionManager has
        // none.
        if (resolvedVast.contains("[TELLALIN_SESSION_ID]")) {
            UUID sessionId = SessionManager.getSessionId();
            resolvedVast = resolvedVast.replaceAll("\\[TELLALIN_SESSION_ID\\]", sessionId != null ? sessionId.toString() : "");
        }
        String[] markers = {"{{IS_TAG_A_URL}}", "{{VAST_TAG}}", "{{MOAT_DATA}}", "{{MOAT_PARTNER_CODE}}"};
        String moatData = this.analyticsData;
        if (!AdUtils.isValidString(moatData)) {
            moatData = "{}";
        }
        String moatPartnerCode = this.analyticsKey;
        if (!AdUtils.isValidString(moatPartnerCode)) {
            moatPartnerCode = "";
        }
        // replaceEach swaps all four markers in one pass, so marker text inside an inserted value
        // is not replaced again. Inline XML has its line feeds removed before insertion, while
        // URLs go in unchanged. Missing analytics data becomes "{}" and a missing key becomes "".
        this.resolvedTemplate = StringUtils.replaceEach(template, markers, new String[]{isUrl ? "true" : "false",
                !isUrl ? resolvedVast.replaceAll("\n", "") : resolvedVast, moatData, moatPartnerCode});
        return this.resolvedTemplate;
    }

    public String findTagUri(Node node) {
        return evaluateText("VASTAdTagURI", node);
    }

    /**
     * Reads the version attribute into vastVersion and returns its leading digit, so accepted text
     * "3" gives 3 and "10" would give 1. Text rejected by ParseUtils.isNumeric, a missing
     * attribute or any exception gives 0, which parseVast reports as 102.
     */
    public int parseVersion(Node node) {
        this.vastVersion = evaluateText("@version", node);
        int version = 0;
        try {
            if (ParseUtils.isNumeric(this.vastVersion)) {
                return Integer.parseInt(String.valueOf(this.vastVersion.charAt(0)));
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
        return version;
    }

    /**
     * True only when at least one replay tracker was stored, which parseExtensions does when the
     * custom extension carries the replay element.
     */
    public boolean hasReplayTracker() {
        return this.trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getKey()) != null && this.trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getKey()).size() > 0;
    }

    public Node findFirstLinear(Node node) {
        String path = "Creatives/Creative/Linear[1]";
        return evaluateNode(path, node);
    }

    public Node findWrapper(Node node) {
        return evaluateNode("Wrapper", node);
    }

    /**
     * Reads the Ad's id attribute into adId. Without the attribute, adId keeps its previous value,
     * which is "" on a new instance.
     */
    public void parseAdId(Node node) {
        String namedItem = "id";
        if (node != null && node.getAttributes() != null && node.getAttributes().getNamedItem(namedItem) != null) {
            this.adId = node.getAttributes().getNamedItem(namedItem).getTextContent();
            if (node.getAttributes().getNamedItem("conditionalAd") != null) {
                Boolean.parseBoolean(node.getAttributes().getNamedItem("conditionalAd").getTextContent());
            }
        }
    }

    /**
     * Set to null when the linear creative has no non-empty AdParameters text, replacing the ""
     * default.
     */
    public void parseAdParameters(Node node) {
        this.adParameters = evaluateText("AdParameters", node);
    }

    /**
     * Appends a Companion for every companion element of every creative. A Throwable from one
     * companion ends the loop, skipping the rest, while earlier ones stay in the list.
     */
    public void parseCompanions(Node node) {
        try {
            NodeList companionNodes = (NodeList) this.xPath.evaluate("Creatives/Creative/CompanionAds/Companion", node, XPathConstants.NODESET);
            if (companionNodes != null && companionNodes.getLength() > 0) {
                for (int j = 0; j < companionNodes.getLength(); j++) {
                    Node companion = companionNodes.item(j);
                    Logger.info("Processing Companion Node: {} " + companion.getTextContent());
                    addCompanion(companion);
                }
            }
        } catch (Throwable e) {
            Logger.error("Exception: ", e);
        }
        Logger.info("Companion Ads: {} " + this.companions);
    }

    public final void addCompanion(Node node) {
        Companion companion = new Companion(node, this);
        this.companions.add(companion);
    }

    /**
     * Ensures the "CustomClick" key exists even with no matches, so readers get an empty list
     * instead of null. URLs are stored untrimmed.
     */
    public void parseCustomClicks(Node node) {
        try {
            if (this.trackers.get("CustomClick") == null) {
                this.trackers.put("CustomClick", new ArrayList<>());
            }
            NodeList clickTrackingNodes = (NodeList) this.xPath.evaluate("VideoClicks/CustomClick", node, XPathConstants.NODESET);
            for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                String url = clickTrackingNodes.item(i).getTextContent();
                if (StringUtils.isNotEmpty(url)) {
                    this.trackers.get("CustomClick").add(new Tracker(url));
                    Logger.info("Custom Click Tracking: {} " + url);
                }
            }
        } catch (Throwable e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Overwrites durationText and duration for each inline document. A missing Duration element
     * gives null text and Duration.ZERO.
     */
    public void parseDurationField(Node node) {
        this.durationText = evaluateText("Duration", node);
        this.duration = parseDuration(this.durationText);
    }

    /**
     * The "Error" list is created once and grows with each document of the chain. Blank URLs are
     * skipped, and the others are stored untrimmed.
     */
    public void parseErrors(Node node) {
        try {
            List errors = this.trackers.get("Error");
            if (errors == null) {
                errors = new ArrayList<>();
                this.trackers.put("Error", errors);
            }
            NodeList errorNodes = (NodeList) this.xPath.evaluate("Error", node, XPathConstants.NODESET);
            for (int i = 0; i < errorNodes.getLength(); i++) {
                String errorUrl = errorNodes.item(i).getTextContent();
                if (StringUtils.isNotBlank(errorUrl)) {
                    errors.add(new Tracker(errorUrl));
                }
            }
            Logger.info("Error: {} " + errors);
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Reads extension data from the node. Every Extension is kept as XML text in extensionXml.
     * Values are then read from the first custom child element named in the path, and finally
     * viewable-impression markup and verification vendors are collected. Later documents overwrite
     * the scalar fields they carry and append to the lists.
     */
    public void parseExtensions(Node node) {
        String extensionXpath = "Extensions/Extension";
        String verificationXpath = "Extensions/Extension/AdVerifications/Verification";
        NodeList et = evaluateNodeList(extensionXpath, node);
        if (et != null) {
            for (int i = 0; i < et.getLength(); i++) {
                if (et.item(i) != null) {
                    this.extensionXml.add(nodeToString(et.item(i)));
                }
            }
        }
        // Only the first matching custom element is read. Children it lacks leave the matching
        // fields at their current values.
        Node extensionNode = evaluateNode("Extensions/Extension/Tellalin", node);
        if (extensionNode != null) {
            NodeList cardList = evaluateNodeList("Cards/Card", extensionNode);
            Logger.info("CardNodes are {} " + cardList);
            if (cardList != null) {
                for (int i = 0; i < cardList.getLength(); i++) {
                    Logger.info("Media Node is {} " + cardList.item(i));
                    this.cards.add(new Card(cardList.item(i), this));
                }
            }
            Node valueNode = evaluateNode("vc", extensionNode);
            if (valueNode != null) {
                // A non-numeric vc value falls back to the 0.0 default passed to parseOrDefault.
                this.viewCost = ParseUtils.parseOrDefault(valueNode.getTextContent(), Double.valueOf(0.0d));
            }
            valueNode = evaluateNode("SkipOffset", extensionNode);
            if (valueNode != null) {
                // Uses the same millisecond conversion as the skipoffset attribute and, because it
                // runs later, overrides it.
                setSkipOffset(valueNode.getTextContent());
            }
            valueNode = evaluateNode("Analytics", extensionNode);
            if (valueNode != null) {
                this.analytics = valueNode.getTextContent();
            }
            valueNode = evaluateNode("AnalyticsKey", extensionNode);
            if (valueNode != null) {
                this.analyticsKey = valueNode.getTextContent();
            }
            valueNode = evaluateNode("AnalyticsData", extensionNode);
            if (valueNode != null) {
                this.analyticsData = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenKey", extensionNode);
            if (valueNode != null) {
                this.nielsenKey = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenUrl", extensionNode);
            if (valueNode != null) {
                this.nielsenUrl = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenCI", extensionNode);
            if (valueNode != null) {
                this.nielsenCi = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenCA", extensionNode);
            if (valueNode != null) {
                this.nielsenCa = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenPlacementId", extensionNode);
            if (valueNode != null) {
                this.nielsenPlacementId = valueNode.getTextContent();
            }
            valueNode = evaluateNode("NielsenCreativeId", extensionNode);
            if (valueNode != null) {
                this.nielsenCreativeId = valueNode.getTextContent();
            }
            valueNode = evaluateNode("ViewabilityAction", extensionNode);
            if (valueNode != null) {
                this.viewabilityAction = valueNode.getTextContent();
            }
            valueNode = evaluateNode("ExtraActions", extensionNode);
            if (valueNode != null) {
                this.extraActions = valueNode.getTextContent();
            }
            valueNode = evaluateNode("InvalidCachedOfferIds", extensionNode);
            if (valueNode != null) {
                this.invalidCachedOfferIds = valueNode.getTextContent();
            }
            valueNode = evaluateNode("GratificationInfo", extensionNode);
            if (valueNode != null) {
                this.gratificationInfo = valueNode.getTextContent();
            }
            valueNode = evaluateNode("GratificationTime", extensionNode);
            if (valueNode != null) {
                this.gratificationTime = valueNode.getTextContent();
            }
            valueNode = evaluateNode("WebViewBaseUrl", extensionNode);
            if (valueNode != null) {
                this.webViewBaseUrl = valueNode.getTextContent();
            }
            valueNode = evaluateNode("AdOverlay", extensionNode);
            if (valueNode != null) {
                Node adOverlay = valueNode;
                valueNode = evaluateNode("AdOverlayDimensionRatio", adOverlay);
                if (valueNode != null) {
                    this.adOverlayDimensionRatio = Double.valueOf(valueNode.getTextContent());
                }
                valueNode = evaluateNode("AdOverlayUrl", adOverlay);
                if (valueNode != null) {
                    this.adOverlayUrl = valueNode.getTextContent();
                }
            }
            valueNode = evaluateNode("VideoPlacementType", extensionNode);
            if (valueNode != null) {
                this.videoPlacementType = String.valueOf(valueNode.getTextContent());
            }
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
            // read as false; the same holds for every parseBoolean flag below.
            valueNode = evaluateNode("Is360Video", extensionNode);
            if (valueNode != null) {
                this.is360Video = Boolean.parseBoolean(valueNode.getTextContent());
            }
            valueNode = evaluateNode("Video360", extensionNode);
            if (valueNode != null) {
                NodeList hotspotNodes = evaluateNodeList("Hotspots/Hotspot", valueNode);
                if (hotspotNodes != null) {
                    for (int i = 0; i < hotspotNodes.getLength(); i++) {
                        Node hotspotNode = hotspotNodes.item(i);
                        String clickUrl = evaluateText("clickURL", hotspotNode);
                        String pixelX = evaluateText("pixelX", hotspotNode);
                        String pixelY = evaluateText("pixelY", hotspotNode);
                        String iconUrl = evaluateText("iconURL", hotspotNode);
                        // A hotspot needs all four child values. Any missing or empty one logs a
                        // parse issue and skips that hotspot. pixelX and pixelY go through
                        // Double.parseDouble.
                        if (clickUrl != null && pixelX != null && pixelY != null && iconUrl != null) {
                            Hotspot hotSpot = new Hotspot(clickUrl, Double.parseDouble(pixelX), Double.parseDouble(pixelY), iconUrl);
                            Logger.info("Hospot data : " + hotSpot);
                            this.hotspots.add(hotSpot);
                        } else {
                            Logger.error("Hotspots data : XML parsing issue");
                        }
                    }
                }
            }
            // The replay event key itself is used as the child element name. Each document whose
            // extension has it adds one tracker under that key, which hasReplayTracker reports.
            String key = VideoEvent.VIDEO_EVENT_REPLAY.getKey();
            Node replayNode = evaluateNode(key, extensionNode);
            if (replayNode != null) {
                if (this.trackers.get(key) == null) {
                    this.trackers.put(key, new ArrayList<>());
                }
                this.trackers.get(key).add(new Tracker(replayNode.getTextContent()));
            }
            // Only the exact text "1" enables it, so "true", " 1" or "0" disable it. When the
            // element is absent, the default true stays.
            valueNode = evaluateNode("isOMIDEnabled", extensionNode);
            if (valueNode != null) {
                this.omidEnabled = valueNode.getTextContent().equals("1");
            }
            valueNode = evaluateNode("HapticFeedback", extensionNode);
            if (valueNode != null) {
                this.hapticFeedback = valueNode.getTextContent();
            }
            valueNode = evaluateNode("CpiRules", extensionNode);
            if (valueNode != null) {
                this.cpiRules = valueNode.getTextContent();
                // Trimmed only when AdUtils.isValidString accepts the text; otherwise the raw text
                // is stored.
                if (AdUtils.isValidString(this.cpiRules)) {
                    this.cpiRules = this.cpiRules.trim();
                }
            }
            valueNode = evaluateNode("BundleName", extensionNode);
            if (valueNode != null) {
                this.bundleName = valueNode.getTextContent();
                if (AdUtils.isValidString(this.bundleName)) {
                    this.bundleName = this.bundleName.trim();
                }
            }
            // Same pattern as the replay tracker, but under the CPI filter event key.
            key = VideoEvent.CPI_FILTER.getKey();
            valueNode = evaluateNode(key, extensionNode);
            if (valueNode != null) {
                if (this.trackers.get(key) == null) {
                    this.trackers.put(key, new ArrayList<>());
                }
                this.trackers.get(key).add(new Tracker(valueNode.getTextContent()));
            }
            valueNode = evaluateNode("GestureInfo", extensionNode);
            if (valueNode != null) {
                this.gestureInfo = valueNode.getTextContent();
            }
            valueNode = evaluateNode("CoppaEnabled", extensionNode);
            if (valueNode != null) {
                this.coppaEnabled = Boolean.parseBoolean(valueNode.getTextContent());
            }
            // Once true, parseVast stops following wrappers after the current document.
            valueNode = evaluateNode("ImaTracking", extensionNode);
            if (valueNode != null) {
                this.imaTracking = Boolean.parseBoolean(valueNode.getTextContent());
            }
            // Web view settings are nested one level deeper. Each missing child keeps its default,
            // and shouldAskPermission defaults to true.
            valueNode = evaluateNode("AdditionalWebSettings", extensionNode);
            if (valueNode != null) {
                Node webSettingsNode = valueNode;
                valueNode = evaluateNode("canZoom", webSettingsNode);
                if (valueNode != null) {
                    this.canZoom = Boolean.parseBoolean(valueNode.getTextContent());
                }
                valueNode = evaluateNode("canOpenExternal", webSettingsNode);
                if (valueNode != null) {
                    this.canOpenExternal = Boolean.parseBoolean(valueNode.getTextContent());
                }
                valueNode = evaluateNode("canAutoPlay", webSettingsNode);
                if (valueNode != null) {
                    this.canAutoPlay = Boolean.parseBoolean(valueNode.getTextContent());
                }
                valueNode = evaluateNode("canScroll", webSettingsNode);
                if (valueNode != null) {
                    this.canScroll = Boolean.parseBoolean(valueNode.getTextContent());
                }
                valueNode = evaluateNode("shouldAskPermission", webSettingsNode);
                if (valueNode != null) {
                    this.shouldAskPermission = Boolean.parseBoolean(valueNode.getTextContent());
                }
            }
            // From here on, a value is stored trimmed and only when its text is non-empty, so an
            // empty element keeps the current value, initially "".
            valueNode = evaluateNode("TrackId", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.trackId = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("ServerUA", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.serverUa = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("DeviceIp", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.deviceIp = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("OMIDPartner", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.omidPartner = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("PlayerCapability", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.playerCapability = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("InventoryState", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.inventoryState = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("GDPRConsent", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.gdprConsent = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("VastVersions", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.vastVersions = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("APIFrameworks", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.apiFrameworks = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("VerificationVendors", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.verificationVendors = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("ClientUA", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.clientUa = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("SupportedExtension", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.supportedExtension = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("MimeType", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.mimeType = valueNode.getTextContent().trim();
            }
            valueNode = evaluateNode("ClickType", extensionNode);
            if (valueNode != null && StringUtils.isNotEmpty(valueNode.getTextContent())) {
                this.clickType = valueNode.getTextContent().trim();
            }
        }
        // Collects the serialized ViewableImpression elements from each Extension's verifications,
        // separated by ";" with the trailing separator removed. Starting from an empty value, two
        // elements X and Y give "X;Y".
        try {
            NodeList extensions = evaluateNodeList(extensionXpath, node);
            if (extensions != null && extensions.getLength() > 0) {
                StringBuilder moatImpressionsStringBuilder = new StringBuilder(this.moatImpressions);
                for (int j = 0; j < extensions.getLength(); j++) {
                    NodeList impressionNodes = evaluateNodeList("AdVerifications/Verification/ViewableImpression", extensions.item(j));
                    if (impressionNodes != null && impressionNodes.getLength() > 0) {
                        for (int k = 0; k < impressionNodes.getLength(); k++) {
                            Node item = impressionNodes.item(k);
                            if (item != null) {
                                String verificationXmlStr = nodeToString(item);
                                if (StringUtils.isNotEmpty(verificationXmlStr)) {
                                    moatImpressionsStringBuilder.append(verificationXmlStr);
                                    moatImpressionsStringBuilder.append(";");
                                }
                            }
                        }
                    }
                }
                if (moatImpressionsStringBuilder.lastIndexOf(";") != -1) {
                    this.moatImpressions = moatImpressionsStringBuilder.deleteCharAt(moatImpressionsStringBuilder.length() - 1).toString();
                }
            }
        } catch (Exception excep) {
            Logger.error("MOAT impression parsing error", excep);
        }
        try {
            // Verification elements are read from two places: inside extensions here, and directly
            // under the node in the next block. Each match becomes a VerificationVendor appended
            // to verifications.
            NodeList verificationNodeList = evaluateNodeList(verificationXpath, node);
            if (verificationNodeList != null && verificationNodeList.getLength() > 0) {
                for (int i = 0; i < verificationNodeList.getLength(); i++) {
                    Node verificationNode = verificationNodeList.item(i);
                    if (verificationNode != null) {
                        this.verifications.add(new VerificationVendor(verificationNode));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }
        try {
            // Same as the previous block, for AdVerifications placed directly under the node.
            NodeList verificationNodeList = evaluateNodeList("AdVerifications/Verification", node);
            if (verificationNodeList != null && verificationNodeList.getLength() > 0) {
                for (int m = 0; m < verificationNodeList.getLength(); m++) {
                    Node verificationNode = verificationNodeList.item(m);
                    if (verificationNode != null) {
                        this.verifications.add(new VerificationVendor(verificationNode));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }
    }

    /**
     * The "Impression" list is created on first use and shared by every document of a wrapper
     * chain, so impressions from wrappers and the inline ad end up in one list. Blank URLs are
     * skipped, and the others are stored untrimmed.
     */
    public void parseImpressions(Node node) {
        try {
            List impressions = this.trackers.get("Impression");
            if (impressions == null) {
                impressions = new ArrayList<>();
                this.trackers.put("Impression", impressions);
            }
            NodeList impressionUrls = (NodeList) this.xPath.evaluate("Impression", node, XPathConstants.NODESET);
            for (int i = 0; i < impressionUrls.getLength(); i++) {
                String url = impressionUrls.item(i).getTextContent();
                if (StringUtils.isNotBlank(url)) {
                    impressions.add(new Tracker(url));
                }
            }
            Logger.info("Impressions: {} " + impressions);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Overwritten for each inline document; it is null when no non-empty ClickThrough exists.
     */
    public void parseClickThrough(Node node) {
        String path = "VideoClicks/ClickThrough";
        this.clickThroughUrl = evaluateText(path, node);
        Logger.info("Click Through: {} " + this.clickThroughUrl);
    }

    /**
     * Adds media files from the linear node. With the VPAID flag set, only JavaScript VPAID files
     * are taken. Otherwise all MP4 files come first and then all x-MP4 files, so MP4 entries
     * precede x-MP4 entries in mediaFiles. VPAID and x-MP4 URLs have line breaks and spaces
     * stripped in the DOM node itself before copying, while MP4 URLs are copied as they are.
     */
    public final void parseMediaFiles(Node node) {
        try {
            if (this.vpaidJsPresent) {
                NodeList vpaidNodeList = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", node, XPathConstants.NODESET);
                for (int i = 0; i < vpaidNodeList.getLength(); i++) {
                    Node vpaidNode = vpaidNodeList.item(i);
                    vpaidNode.setTextContent(StringUtils.replaceEach(vpaidNode.getTextContent(), newlineChars, emptyReplacements));
                    setMediaFile(vpaidNode, i);
                }
            } else {
                NodeList topMediaList = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", node, XPathConstants.NODESET);
                Logger.info("MediaNodes are {} " + topMediaList);
                for (int i = 0; i < topMediaList.getLength(); i++) {
                    Logger.info("Media Node is {} " + topMediaList.item(i));
                    setMediaFile(topMediaList.item(i), i);
                }
                NodeList mediaNodeList = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", node, XPathConstants.NODESET);
                for (int i = 0; i < mediaNodeList.getLength(); i++) {
                    Node mediaNode = mediaNodeList.item(i);
                    mediaNode.setTextContent(StringUtils.replaceEach(mediaNode.getTextContent(), newlineChars, emptyReplacements));
                    setMediaFile(mediaNode, i);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.info("Media Files: {} " + this.mediaFiles);
    }

    public final void parseAdTitle(Node node) {
        this.adTitle = evaluateText("AdTitle", node);
    }

    /**
     * Reads the skipoffset attribute of the Linear element, so "00:00:05" becomes 5000.0. An
     * absent attribute leaves skipOffset unchanged.
     */
    public void parseSkipOffset(Node linearNode) {
        String str = "skipoffset";
        NamedNodeMap attribs = linearNode.getAttributes();
        Node skipOffSet = attribs != null ? attribs.getNamedItem(str) : null;
        if (skipOffSet != null) {
            setSkipOffset(skipOffSet.getTextContent());
        }
    }

    /**
     * For each Tracking element, adds a tracker under its event attribute, so repeated events such
     * as several "progress" entries share one list. Every Tracking element must carry an event
     * attribute; otherwise getNamedItem returns null and the call throws. Progress trackers with
     * an offset get it in milliseconds through parseOffset, so "00:00:10" gives 10000.0.
     */
    public void parseTrackingEvents(Node linearNode) {
        try {
            NodeList trackingNodeNodes = (NodeList) this.xPath.evaluate("TrackingEvents/Tracking", linearNode, XPathConstants.NODESET);
            for (int i = 0; i < trackingNodeNodes.getLength(); i++) {
                Node trackingNode = trackingNodeNodes.item(i);
                String event = trackingNode.getAttributes().getNamedItem("event").getTextContent();
                Logger.info("Node event: {} " + event);
                if (this.trackers.get(event) == null) {
                    this.trackers.put(event, new ArrayList<>());
                }
                Tracker tracker = new Tracker(trackingNode.getTextContent());
                if ("progress".equalsIgnoreCase(event) && trackingNode.getAttributes().getNamedItem("offset") != null) {
                    tracker.setOffset(parseOffset(trackingNode.getAttributes().getNamedItem("offset").getTextContent()));
                }
                this.trackers.get(event).add(tracker);
            }
            // The "ClickTracking" list is created even when the creative has no click trackers,
            // and its entries are stored untrimmed.
            if (this.trackers.get("ClickTracking") == null) {
                this.trackers.put("ClickTracking", new ArrayList<>());
            }
            NodeList clickTrackingNodes = (NodeList) this.xPath.evaluate("VideoClicks/ClickTracking", linearNode, XPathConstants.NODESET);
            for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                String url = clickTrackingNodes.item(i).getTextContent();
                if (StringUtils.isNotEmpty(url)) {
                    this.trackers.get("ClickTracking").add(new Tracker(url));
                    Logger.info("Click Tracking: {} " + url);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.info("Trackers: {} " + this.trackers);
    }

    /**
     * A companion read from one Companion element: its size, one resource, tracking events and
     * click data. compareTo orders companions by integer aspect ratio.
     */
    public static class Companion implements Serializable, Comparable<Companion> {
        public Map<String, List<Tracker>> trackingEvents = new HashMap<>();
        public List<Tracker> clickTrackers = new ArrayList<>();
        public int width;
        public int height;
        public String staticResource;
        public String creativeType;
        public String htmlResource;
        public String clickThrough;

        /**
         * Parses width and height with 0 as the default. It then takes the StaticResource with its
         * creativeType or, failing that, an HTML resource under either spelling, HTMLResource or
         * HtmlResource. Tracking events are grouped by event name. Only the first
         * CompanionClickTracking becomes a click tracker, because evaluateText returns a single
         * match. It uses the parser's xPath, so parseVast must have created it.
         */
        public Companion(Node companionNode, VastParser2 vastParser2) {
            NamedNodeMap attribs = companionNode.getAttributes();
            for (Object key : VastParser2.getCompanionAttributes()) {
                Node avAttrib = attribs.getNamedItem((String) key);
                Logger.info("Attribute Value: {} " + (avAttrib == null ? null : avAttrib.getTextContent()));
                if (avAttrib != null) {
                    Attr attr = (Attr) avAttrib;
                    if ("id".equalsIgnoreCase(attr.getName())) {
                        avAttrib.getNodeValue();
                    } else if ("width".equalsIgnoreCase(attr.getName())) {
                        this.width = ParseUtils.parseOrDefault(avAttrib.getTextContent(), Integer.valueOf(0)).intValue();
                    } else if ("height".equalsIgnoreCase(attr.getName())) {
                        this.height = ParseUtils.parseOrDefault(avAttrib.getTextContent(), Integer.valueOf(0)).intValue();
                    } else if ("expandedWidth".equalsIgnoreCase(attr.getName()) || "expandedHeight".equalsIgnoreCase(attr.getName())) {
                        ParseUtils.parseOrDefault(avAttrib.getTextContent(), Integer.valueOf(0)).intValue();
                    }
                }
            }
            try {
                Node staticResourceNode = (Node) vastParser2.xPath.evaluate("StaticResource", companionNode, XPathConstants.NODE);
                if (staticResourceNode != null) {
                    this.staticResource = staticResourceNode.getTextContent();
                    if (!(staticResourceNode.getAttributes() == null || staticResourceNode.getAttributes().getNamedItem("creativeType") == null)) {
                        this.creativeType = staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                    }
                } else {
                    Node htmlResourceNode = (Node) vastParser2.xPath.evaluate("HTMLResource", companionNode, XPathConstants.NODE);
                    if (htmlResourceNode == null) {
                        htmlResourceNode = (Node) vastParser2.xPath.evaluate("HtmlResource", companionNode, XPathConstants.NODE);
                        if (htmlResourceNode != null) {
                            this.htmlResource = htmlResourceNode.getTextContent();
                        }
                    } else {
                        this.htmlResource = htmlResourceNode.getTextContent();
                    }
                }
            } catch (XPathExpressionException e) {
                Logger.info(e);
            }
            vastParser2.evaluateText("AltText", companionNode);
            try {
                NodeList trackingEvents = (NodeList) vastParser2.xPath.evaluate("TrackingEvents/Tracking", companionNode, XPathConstants.NODESET);
                for (int i = 0; i < trackingEvents.getLength(); i++) {
                    Node trNode = trackingEvents.item(i);
                    String event = trNode.getAttributes().getNamedItem("event").getTextContent();
                    if (this.trackingEvents.get(event) == null) {
                        this.trackingEvents.put(event, new ArrayList<>());
                    }
                    this.trackingEvents.get(event).add(new Tracker(trNode.getTextContent()));
                }
            } catch (XPathExpressionException e) {
                Logger.info(e);
            }
            String clickThroughUrl = vastParser2.evaluateText("CompanionClickThrough", companionNode);
            if (clickThroughUrl != null) {
                this.clickThrough = clickThroughUrl;
            }
            String clickTracking = vastParser2.evaluateText("CompanionClickTracking", companionNode);
            if (clickTracking != null) {
                this.clickTrackers.add(new Tracker(clickTracking));
            }
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public List<Tracker> getClickTrackers() {
            return this.clickTrackers;
        }

        public String getClickThrough() {
            return this.clickThrough;
        }

        public String getStaticResourceUrl() {
            return this.staticResource;
        }

        public Map<String, List<Tracker>> getTrackingEvents() {
            return this.trackingEvents;
        }

        public String getHtmlResource() {
            return this.htmlResource;
        }

        /**
         * Compares the integer ratio of the longer to the shorter side, so ties are common.
         * 300x250 gives 1, 320x50 gives 6 and 728x90 gives 8, so 300x250 against 728x90 returns 1
         * - 8 = -7. Any zero width or height on either side makes the two compare equal.
         */
        @Override
        public int compareTo(Companion o) {
            int result = 0;
            if (getHeight() == 0 || getWidth() == 0 || o.getHeight() == 0 || o.getWidth() == 0) {
                return result;
            }
            int thisAspect = getWidth() > getHeight() ? getWidth() / getHeight() : getHeight() / getWidth();
            int thatAspect = o.getWidth() > o.getHeight() ? o.getWidth() / o.getHeight() : o.getHeight() / o.getWidth();
            return thisAspect - thatAspect;
        }

        public String getCreativeType() {
            return this.creativeType;
        }
    }

    /**
     * One MediaFile element. value holds the URL text as given, the string attributes default to
     * "", and the two Boolean attributes stay null when absent.
     */
    public static class MediaFile implements Serializable {
        public String value = "";
        public String apiFramework = "";
        public String delivery = "";
        public String type = "";
        public String bitrate = "";
        public String width = "";
        public String height = "";
        public Boolean scalable;
        public Boolean maintainAspectRatio;

        /**
         * The type attribute is read without a null check. The XPath filters in parseMediaFiles
         * select only elements that have a type attribute, so it is present for every node passed
         * in from there.
         */
        public MediaFile(Node node) {
            this.value = node.getTextContent();
            NamedNodeMap attrs = node.getAttributes();
            if (attrs.getNamedItem("delivery") != null) {
                this.delivery = attrs.getNamedItem("delivery").getTextContent();
            }
            this.type = attrs.getNamedItem("type").getTextContent();
            if (attrs.getNamedItem("bitrate") != null) {
                this.bitrate = attrs.getNamedItem("bitrate").getTextContent();
            }
            if (attrs.getNamedItem("apiFramework") != null) {
                this.apiFramework = attrs.getNamedItem("apiFramework").getTextContent();
            }
            if (attrs.getNamedItem("width") != null) {
                this.width = attrs.getNamedItem("width").getTextContent();
            }
            if (attrs.getNamedItem("height") != null) {
                this.height = attrs.getNamedItem("height").getTextContent();
            }
            if (attrs.getNamedItem("scalable") != null) {
                this.scalable = Boolean.parseBoolean(attrs.getNamedItem("scalable").getTextContent());
            }
            if (attrs.getNamedItem("maintainAspectRatio") != null) {
                this.maintainAspectRatio = Boolean.parseBoolean(attrs.getNamedItem("maintainAspectRatio").getTextContent());
            }
        }

        public String getValue() {
            return this.value;
        }

        public String getApiFramework() {
            return this.apiFramework;
        }

        public String getDelivery() {
            return this.delivery;
        }

        public String getBitrate() {
            return this.bitrate;
        }

        public Boolean getMaintainAspectRatio() {
            return this.maintainAspectRatio;
        }

        public Boolean getScalable() {
            return this.scalable;
        }

        public String getType() {
            return this.type;
        }

        public String getWidth() {
            return this.width;
        }

        public String getHeight() {
            return this.height;
        }
    }

    /**
     * A card from the custom extension's Cards/Card list, holding its timing, one resource, click
     * data, view trackers and per-event trackers.
     */
    public static class Card implements Serializable {
        public String resourceUrl = "";
        public String resourceType = "";
        public List<Tracker> clickTrackers = new ArrayList<>();
        public String clickThrough = "";
        public List<Tracker> viewTrackers = new ArrayList<>();
        public String customData = "";
        public HashMap<String, List<Tracker>> trackers = new HashMap<>();
        public String id;
        public Duration duration;
        public Duration offset;

        /**
         * The id, duration and offset attributes are required; a missing one makes getNamedItem
         * return null and construction throws. Durations go through parseDuration, so "5" and
         * "00:00:05" both give 5 seconds. A StaticResource sets resourceType to "image" only when
         * it carries a creativeType attribute. An HTMLResource is used only when no static one
         * exists, and it sets "html". Tracking events are grouped by event name, with "" as the
         * key for elements lacking one.
         */
        public Card(Node cardTagNodes, VastParser2 vastParser2) {
            NamedNodeMap cardAttributes = cardTagNodes.getAttributes();
            this.id = cardAttributes.getNamedItem("id").getNodeValue();
            this.duration = VastParser2.parseDuration(cardAttributes.getNamedItem("duration").getNodeValue());
            this.offset = VastParser2.parseDuration(cardAttributes.getNamedItem("offset").getNodeValue());
            Node staticNode = vastParser2.evaluateNode("StaticResource", cardTagNodes);
            if (staticNode != null) {
                this.resourceUrl = staticNode.getTextContent();
                if (staticNode.getAttributes().getNamedItem("creativeType") != null) {
                    this.resourceType = "image";
                }
            } else {
                Node htmlNode = vastParser2.evaluateNode("HTMLResource", cardTagNodes);
                if (htmlNode != null) {
                    this.resourceUrl = htmlNode.getTextContent();
                    this.resourceType = "html";
                }
            }
            Node clickNode = vastParser2.evaluateNode("CardClicks", cardTagNodes);
            if (clickNode != null) {
                Node clickTrackerNode = vastParser2.evaluateNode("CardClickThrough", clickNode);
                if (clickTrackerNode != null) {
                    this.clickThrough = clickTrackerNode.getTextContent();
                }
                NodeList clickNodes = vastParser2.evaluateNodeList("CardClickTracking", clickNode);
                if (clickNodes != null) {
                    for (int j = 0; j < clickNodes.getLength(); j++) {
                        this.clickTrackers.add(new Tracker(clickNodes.item(j).getTextContent()));
                    }
                }
            }
            NodeList viewTrackingNodes = vastParser2.evaluateNodeList("CardViewTracking", cardTagNodes);
            if (viewTrackingNodes != null) {
                for (int j = 0; j < viewTrackingNodes.getLength(); j++) {
                    this.viewTrackers.add(new Tracker(viewTrackingNodes.item(j).getTextContent()));
                }
            }
            Node customDataNode = vastParser2.evaluateNode("CustomData", cardTagNodes);
            if (customDataNode != null) {
                this.customData = customDataNode.getTextContent();
            }
            NodeList trackingEvents = vastParser2.evaluateNodeList("TrackingEvents/Tracking", cardTagNodes);
            if (trackingEvents != null) {
                for (int j = 0; j < trackingEvents.getLength(); j++) {
                    String url = trackingEvents.item(j).getTextContent();
                    String eventName = trackingEvents.item(j).getAttributes().getNamedItem("event") != null ? trackingEvents.item(j).getAttributes().getNamedItem("event").getTextContent() : "";
                    List<Tracker> trackerList = this.trackers.get(eventName);
                    if (trackerList == null) {
                        // The first tracker for an event goes into an ArrayList copied from the
                        // singleton list, so later add calls on it succeed.
                        this.trackers.put(eventName, new ArrayList<>(Collections.singletonList(new Tracker(url))));
                    } else {
                        trackerList.add(new Tracker(url));
                    }
                }
            }
        }

        public String getCustomData() {
            return this.customData;
        }

        public List<Tracker> getClickTrackers() {
            return this.clickTrackers;
        }

        public List<Tracker> getViewTrackers() {
            return this.viewTrackers;
        }

        public String getId() {
            return this.id;
        }

        public Duration getDuration() {
            return this.duration;
        }

        public String getClickThrough() {
            return this.clickThrough;
        }

        public String getResourceUrl() {
            return this.resourceUrl;
        }

        public String getResourceType() {
            return this.resourceType;
        }

        public HashMap<String, List<Tracker>> getTrackers() {
            return this.trackers;
        }

        /**
         * Lists every card field, including the per-event tracker map, as one line of readable
         * text for logging.
         */
        @Override
        public String toString() {
            String str = "Card{id='";
            StringBuilder sb = new StringBuilder().append(str).append(this.id).append("'").append(", duration=").append(this.duration).append(", offset=").append(this.offset).append(", url='").append(this.resourceUrl).append("'").append(", creativeType='").append(this.resourceType).append("'").append(", clickTracking=").append(clickTrackers).append(", clickThrough='").append(this.clickThrough).append("',").append(" viewTracking=").append(this.viewTrackers).append(", customData='").append(this.customData).append("',").append(" trackers=");

            sb.append(this.trackers);
            sb.append('}');
            return sb.toString();
        }
    }
}
