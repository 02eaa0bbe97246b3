// Turns a VPAID wrapper tag into the inline VAST XML that the VPAID page plays.
package ad.tracking;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

import ad.analytics.AdManager;
import ad.util.AdRequestUtils;
import ad.util.HttpClient;
import app.task.HttpRequest;
import exceptions.AdException;

public class VpaidResolver {

    /**
     * Wrapper hops followed at most, as in VastParser2.parseVast.
     */
    private static final int MAX_WRAPPERS = 5;

    private VastParser2 parser;

    public void setParser(VastParser2 parser) {
        this.parser = parser;
    }

    /**
     * Fetches the parser's tag URL and follows VASTAdTagURI while the document is a wrapper, then
     * returns the inline VAST XML. Throws when a fetch or parse fails, so the caller can fall
     * back to the tag URL itself.
     */
    public String resolve() throws Exception {
        String tagUri = parser.vastTagUri;
        // The builder and XPath are created per call, so separate resolve calls do not share them.
        DocumentBuilder builder = VastParser2.documentBuilderFactory.newDocumentBuilder();
        XPath xPath = VastParser2.xPathFactory.newXPath();
        // hop runs from 0 to MAX_WRAPPERS, so there are at most 6 fetches: the tag plus 5 wrapper
        // hops. A sixth wrapper throws.
        for (int hop = 0; hop <= MAX_WRAPPERS; hop++) {
            String content = HttpClient.request(tagUri, "", new HttpRequest());
            if (StringUtils.isBlank(content)) {
                throw new AdException("Empty VAST content for " + tagUri);
            }
            Document document = builder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            // Only the first Ad's Wrapper is followed. An inline document has no VASTAdTagURI, so
            // the XPath gives "" and its content is returned.
            String nextUri = xPath.evaluate("/VAST/Ad[1]/Wrapper/VASTAdTagURI", document).trim();
            if (nextUri.isEmpty()) {
                return content;
            }
            // Macros are filled into every wrapper's URI before it is fetched; the first tag URI
            // is fetched as it stands.
            tagUri = AdRequestUtils.fillVastMacros(nextUri, AdManager.getInstance().getContext(), parser);
        }
        throw new AdException("Too many VAST wrappers for " + parser.vastTagUri);
    }
}
