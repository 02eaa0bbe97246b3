/*
 * Builds one verification-script record (vendor key, script URL, parameters) from either a JSON
 * object or a DOM node. Both JSON constructors fill the three fields only when "apiFramework" is
 * "omid"; otherwise every field stays null. The Node constructor reads the vendor attribute and
 * then scans the direct children. It takes the script URL from omid JavaScriptResource elements
 * and the parameters from VerificationParameters. The getters return the public fields as they
 * are.
 */
package ads.om;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents vendor.
 */
public class VerificationVendor implements Serializable{
    /**
     * Null unless a constructor fills it; from JSON it becomes "" when "vendorKey" is missing,
     * since org.json's optString falls back to an empty string.
     */
    public String vendor;
    public String resourceUrl;
    public String verificationParameters;

    /**
     * The script URL comes from the argument, not from the JSON object; with a non-omid framework
     * the argument is not stored and resourceUrl stays null.
     */
    public VerificationVendor (String resourceUrl,JSONObject object) {
        String framework = object.optString("apiFramework");
        Boolean isOmid = "omid".equals(framework);

        if (isOmid) {
            vendor = object.optString("vendorKey");
            this.resourceUrl = resourceUrl;
            verificationParameters = object.optString("verificationParameters");
            boolean browserOptional = object.optBoolean("browserOptional");
            String verificationNotExecuted = object.optString("verificationNotExecuted");
        }
    }


    /**
     * Constructor to parse the JSON from Omid
     */
    public VerificationVendor (JSONObject json) {
        String framework = json.optString("apiFramework");
        if ( "omid".equals(framework) ) {
            vendor = json.optString("vendorKey");
            // Unlike the two-argument constructor, the URL is read from the
            // "javascriptResourceUrl" key of the same object.
            resourceUrl = json.optString("javascriptResourceUrl");
            verificationParameters = json.optString("verificationParameters");
            boolean browserOptional = json.optBoolean("browserOptional");
            String verificationNotExecuted = json.optString("verificationNotExecuted");
        }
    }

    public VerificationVendor(Node node) {

        Node vendorNode = node.getAttributes().getNamedItem("vendor");
        // A missing vendor attribute yields "" rather than null, so after this constructor
        // getVendor returns a non-null string.
        vendor = vendorNode != null ? vendorNode.getNodeValue() : "";
        NodeList nodeList = node.getChildNodes();
        // Only nodes with children are scanned.
        if (nodeList != null && nodeList.getLength() > 0) {
            // Each matching child overwrites its field, so with two omid JavaScriptResource
            // children the later one's URL is kept.
            for (int i=0; i<nodeList.getLength(); i++) {
                Node childNode = nodeList.item(i);
                String nodeName = childNode.getNodeName();

                if ("JavaScriptResource".equals(nodeName)) {
                    NamedNodeMap namedNodeMap = childNode.getAttributes();
                    String framework = namedNodeMap.getNamedItem("apiFramework") != null ?
                            namedNodeMap.getNamedItem("apiFramework").getNodeValue() : "";
                    // A non-omid JavaScriptResource is skipped, and the scan goes on to later
                    // siblings.
                    if(!"omid".equals(framework)) {
                        continue;
                    }

                    String bool = namedNodeMap.getNamedItem("browserOptional") != null ?
                            namedNodeMap.getNamedItem("browserOptional").getNodeValue() : "0";
                    // Only the literal "0", or a missing attribute, which defaults to "0", maps to
                    // false; "1", "true" or any other text maps to true.
                    bool = "0".equals(bool) ? "false" : "true";
                    Boolean isBrowserOptional = Boolean.valueOf(bool);

                    // Trimmed so whitespace or line breaks around the URL in the markup don't end
                    // up in the stored string.
                    resourceUrl = ((Element)childNode).getTextContent();
                    resourceUrl = resourceUrl.trim();
                } else if ("TrackingEvents".equals(nodeName)) {
                    String trackingEvent = ((Element)childNode).getTextContent();
                    trackingEvent = trackingEvent.trim();
                } else if ("VerificationParameters".equals(nodeName)) {
                    // If no VerificationParameters child exists, this field stays null.
                    verificationParameters = ((Element)childNode).getTextContent();
                    verificationParameters = verificationParameters.trim();
                }
            }
        }
    }

    /**
     * Returns vendor string.
     */
    public String getVendor() {
        return this.vendor;
    }

    /**
     * Returns verification parameters string if provided in VAST.
     */
    public String getVerificationParameters() {
        return this.verificationParameters;
    }

    /**
     * Returns script url string.
     */
    public String getResourceUrl() {
        return resourceUrl;
    }

}
