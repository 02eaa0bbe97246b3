/*
 * Reads one VAST ad element through XPath into the fields inherited from VastParser2, with
 * parseVast4 as the entry point. For a wrapper it records the tag URI plus impressions, errors,
 * viewability, tracking events, companions and extensions, then returns false. For an inline ad it
 * first normalises the categories and rejects blocked ones. It then reads expiry, impressions,
 * surveys, viewability, verifications and the universal ad id, and picks a Linear creative with a
 * usable media file, reading its duration, tracking, skip offset, clicks and media files. Trackers
 * go into the shared trackers map keyed by event name, and each list is created on first use.
 */
package ad.tracking;

import app.model.PreferenceStore;
import logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.apache.commons.lang3.StringUtils;

public class VastParser extends VastParser2 {
  private void addMediaFile(Node mediaNode, int count) {
    if (mediaNode == null)
      return;
    // Each MIME group appends its files after the earlier groups' ones.
    mediaFiles.add(new VastParser2.MediaFile(mediaNode));
  }

  /**
   * Walks the Linear creatives in document order and returns the first usable one, or null, which
   * parseVast4 turns into error 405. Within one Linear, an mp4 or x-mp4 file is checked before a
   * VPAID JavaScript file. A Linear holding both therefore returns here without setting
   * vpaidJsPresent, and markVpaid in parseVast4 covers that case.
   */
  private Node findVast4LinearNode(Node adNode) {
    try {
      NodeList adList = (NodeList)this.xPath.evaluate("Creatives/Creative/Linear", adNode, XPathConstants.NODESET);
      for (int i = 0; i < adList.getLength(); i++) {
        Node linear = adList.item(i);
        String url = evaluateText("MediaFiles/MediaFile[@type=\"video/mp4\"]", linear);
        // A null result means no such MediaFile was found, so x-mp4 is the fallback for mp4.
        if (url == null)
          url = evaluateText("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linear);
        if (url != null) {
          Logger.a("Valid linear node: {} " + url);
          return linear;
        }
        url = evaluateText("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linear);
        if (url != null) {
          Logger.a("Valid JS vpaid linearNode : {} " + url);
          this.vpaidJsPresent = true;
          return linear;
        }
      }
    } catch (XPathExpressionException e) {
      // On an XPath failure the remaining creatives are not tried, and null is returned.
      Logger.b("Exception: ", e);
    }
    return null;
  }

  /**
   * Only the x-mp4 and VPAID passes strip the newlineChars characters, and they write the cleaned
   * text back into the DOM node before the MediaFile is built from it. An XPath failure stops the
   * later passes but keeps the files already added.
   */
  private void processMediaFiles(Node linearNode) {
    try {
      NodeList mediaList = (NodeList)this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode, XPathConstants.NODESET);
      if(mediaList != null) {
        Logger.a("MediaNodes are {} " + mediaList);
        for (int i = 0; i < mediaList.getLength(); i++) {
          Logger.a("Media Node is {} " + mediaList.item(i));
          addMediaFile(mediaList.item(i), i);
        }
      }
      // With mp4 files at indexes 0 and 1 and one x-mp4 file, the x-mp4 entry goes to index 2,
      // leaving three entries in total.
      mediaList = (NodeList)this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode, XPathConstants.NODESET);
      if (mediaList != null)
        for (int i = 0; i < mediaList.getLength(); i++) {
          Node mediaItem = mediaList.item(i);
          // replaceEach swaps each entry of newlineChars for the entry at the same index of
          // emptyReplacements, across the whole URL text.
          mediaItem.setTextContent(StringUtils.replaceEach(mediaItem.getTextContent(), VastParser2.newlineChars, VastParser2.emptyReplacements));
          addMediaFile(mediaItem, i);
        }
      mediaList = (NodeList)this.xPath.evaluate("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode, XPathConstants.NODESET);
      if (mediaList != null)
        for (int i = 0; i < mediaList.getLength(); i++) {
          Node mediaItem = mediaList.item(i);
          mediaItem.setTextContent(StringUtils.replaceEach(mediaItem.getTextContent(), VastParser2.newlineChars, VastParser2.emptyReplacements));
          addMediaFile(mediaItem, i);
        }
    } catch (XPathExpressionException e) {
      Logger.b("Exception: ", e);
    }
    Logger.a("Media Files: {} " + this.mediaFiles);
  }

  /**
   * Each Survey element becomes one Survey appended to adCardList. A failure partway keeps the
   * surveys already added and skips the rest, since the catch sits outside the loop.
   */
  public final void parseSurveys(Node inlineNode) {
    try {
      NodeList adList = (NodeList)this.xPath.evaluate("Survey", inlineNode, XPathConstants.NODESET);
      for (int i = 0; i < adList.getLength(); i++) {
        Node survey = adList.item(i);
        Logger.a("Processing Survey Node: {} " + survey.getTextContent());
        VastParser.Survey surveyObj = new VastParser.Survey(survey);
        this.adCardList.add(surveyObj);
      }
    } catch (Throwable e) {
      Logger.b("Exception: ", e);
    }
  }

  /**
   * Codes are trimmed and lowercased, so " IAB1-5 " is stored as "iab1-5", and blank elements are
   * skipped.
   */
  public final void parseCategories(Node inlineNode, VastParser parser) {
    try {
      NodeList adList = (NodeList)this.xPath.evaluate("Category", inlineNode, XPathConstants.NODESET);
      if (adList != null)
        for (int i = 0; i < adList.getLength(); i++) {
          Node blockCategoryNode = adList.item(i);
          if (blockCategoryNode != null && StringUtils.isNotBlank(blockCategoryNode.getTextContent()))
            this.categoryCodes.add(blockCategoryNode.getTextContent().trim().toLowerCase());
        }
    } catch (Throwable e) {
      Logger.b("Exception: ", e);
    }
  }

  /**
   * A Verification with a non-blank JavaScriptResource adds its script URL and skips the
   * ViewableImpression check for that same Verification. Otherwise, non-blank ViewableImpression
   * text becomes a tracker under the "ViewableImpression" key. An exception keeps what was already
   * added and stops the loop.
   */
  public final void parseVerifications(Node inlineNode, VastParser parser) {
    try {
      NodeList verNodes = (NodeList)this.xPath.evaluate("AdVerifications/Verification", inlineNode, XPathConstants.NODESET);
      for (int i = 0; i < verNodes.getLength(); i++) {
        Node verNode = verNodes.item(i);
        Logger.a("Processing Verification Node: {} " + verNode.getTextContent());
        String vendorKey = parser.evaluateText("JavaScriptResource", verNode);
        if (StringUtils.isNotBlank(vendorKey)) {
          this.verificationScriptUrls.add(vendorKey);
          continue;
        }
        vendorKey = parser.evaluateText("ViewableImpression", verNode);
        if (StringUtils.isNotBlank(vendorKey)) {
          List<Tracker> viewableImpressionTrackers = this.trackers.get("ViewableImpression");
          if (viewableImpressionTrackers == null) {
            viewableImpressionTrackers = new ArrayList<>();
            this.trackers.put("ViewableImpression", viewableImpressionTrackers);
          } 
          viewableImpressionTrackers.add(new Tracker(vendorKey));
        } 
      } 
    } catch (Throwable e) {
      Logger.b("Exception: ", e);
    } 
  }

  /**
   * The text is trimmed and parsed as an int, so "3600" stores 3600. A non-numeric value throws
   * NumberFormatException, which this method does not catch, so it propagates out of parseVast4.
   */
  public final void parseExpires(Node inlineNode, VastParser parser) {
    Node expiresNode = parser.evaluateNode("Expires", inlineNode);
    if (expiresNode != null && StringUtils.isNotBlank(expiresNode.getTextContent()))
      this.expiresSeconds = Integer.parseInt(expiresNode.getTextContent().trim()); 
  }

  // Returns true once an inline ad has been read; wrappers, blocked categories and a missing Ad return false.
  @Override
  public boolean parseVast4(int ver, Node adNode) {
    Node itemAd = findAd(adNode);
    if (itemAd != null) {
      Logger.a("Ad element is present");
      // The ad id is read only when ver is 1.
      if (ver == 1) {
        parseAdId(itemAd);
        Logger.a("AD ID updated to: {} " + this.adId);
      } 
      // Error URLs on the Ad itself are read before the wrapper test, so both branches collect
      // them.
      parseErrors(adNode);
      Node wrapperNode = findWrapper(itemAd);
      if (wrapperNode == null) {
        Logger.a("This is not a wrapper.");
        Node inlineNode = findInlineNode(itemAd);
        if (inlineNode != null) {
          Logger.a("This is inline VAST");
          parseCategories(inlineNode, this);
          // Category codes are gathered into categoryCodes first, so the blocked-category check
          // runs before any impressions or trackers from this ad are parsed.
          if (PreferenceStore.getInstance().hasBlockedCategory(this.categoryCodes)) {
            Logger.b("Inline Category violates Wrapper BlockedCategories :" + this.categoryCodes + "Blocked : " + PreferenceStore.getInstance().getBlockedCategoryCodes());
            this.errorCode = 205;
            return false;
          } 
          parseExpires(inlineNode, this);
          parseImpressions(inlineNode);
          parseErrors(inlineNode);
          parseSurveys(inlineNode);
          parseViewability(inlineNode, this);
          parseVerifications(inlineNode, this);
          parseUniversalAdId(inlineNode, this);
          // Expiry, impressions, surveys and verifications above are kept even when no usable
          // Linear is found here.
          Node linearNode = findVast4LinearNode(inlineNode);
          if (linearNode != null) {
            parseDurationField(linearNode);
            parseTrackingEvents(linearNode);
            parseSkipOffset(linearNode);
            parseExtraTrackingEvents(inlineNode);
            parseExtensions(inlineNode);
            parseClickThrough(linearNode);
            parseCustomClicks(linearNode);
            // The flag is already true when the chosen Linear was picked for its VPAID file. This
            // call sets it when that Linear was picked for an mp4 file but also holds a VPAID
            // file.
            if (!this.vpaidJsPresent)
              markVpaid(linearNode); 
            processMediaFiles(linearNode);
          } else {
            Logger.b("No compatible linear node");
            this.errorCode = 405;
          } 
          // Companions are parsed whether or not a Linear was found.
          parseCompanions(inlineNode);
        } else {
          Logger.b("Inline Node Absent");
          this.errorCode = 300;
        } 
      } else {
        Logger.a("This is a wrapper");
        this.vastTagUri = findTagUri(wrapperNode);
        Logger.a("VastTagURI: {} " + this.vastTagUri);
        parseImpressions(wrapperNode);
        parseErrors(wrapperNode);
        parseViewability(wrapperNode, this);
        // A wrapper's Linear is taken without checking its media files, since only its tracking
        // events are read from it.
        Node linearNode = findFirstLinear(wrapperNode);
        if (linearNode != null)
          parseTrackingEvents(linearNode); 
        parseCompanions(wrapperNode);
        parseExtensions(wrapperNode);
        parseExtraTrackingEvents(wrapperNode);
        // The wrapper branch always returns false, after all its trackers are stored.
        return false;
      } 
    } else {
      Logger.b("Ad element is absent");
      this.errorCode = 303;
      return false;
    } 
    // A missing InLine element (300) or a missing usable Linear (405) sets errorCode but still
    // reaches this true.
    return true;
  }

  /**
   * Each attribute is copied only when present, so a missing idRegistry or idValue leaves that
   * field's earlier value.
   */
  public final void parseUniversalAdId(Node inlineNode, VastParser parser) {
    Node uaiNode = parser.evaluateNode("UniversalAdId", inlineNode);
    if (uaiNode != null) {
      if (uaiNode.getAttributes().getNamedItem("idRegistry") != null)
        this.universalAdIdRegistry = uaiNode.getAttributes().getNamedItem("idRegistry").getTextContent(); 
      if (uaiNode.getAttributes().getNamedItem("idValue") != null)
        this.universalAdIdValue = uaiNode.getAttributes().getNamedItem("idValue").getTextContent(); 
    } 
  }

  /**
   * Each of Viewable, NotViewable and ViewUndetermined adds at most one tracker under the key of
   * the same name, and blank text adds nothing. parseVast4 calls this for inline and wrapper nodes
   * alike.
   */
  public final void parseViewability(Node inlineNode, VastParser parser) {
    Node impressionNode = parser.evaluateNode("ViewableImpression", inlineNode);
    if (impressionNode != null) {
      Logger.a("Processing viewableImpressionNode Node: {} " + impressionNode.getTextContent());
      Node viewableNode = parser.evaluateNode("Viewable", impressionNode);
      if (viewableNode != null) {
        String viewableUrl = viewableNode.getTextContent();
        if (StringUtils.isNotBlank(viewableUrl)) {
          List<Tracker> viewableTrackers = this.trackers.get("Viewable");
          if (viewableTrackers == null) {
            viewableTrackers = new ArrayList<>();
            this.trackers.put("Viewable", viewableTrackers);
          } 
          viewableTrackers.add(new Tracker(viewableUrl));
        } 
      } 
      Node nonViewableImpressionNode = parser.evaluateNode("NotViewable", impressionNode);
      if (nonViewableImpressionNode != null) {
        String nonViewable = nonViewableImpressionNode.getTextContent();
        if (StringUtils.isNotBlank(nonViewable)) {
          List<Tracker> nonViewableTrackers = this.trackers.get("NotViewable");
          if (nonViewableTrackers == null) {
            nonViewableTrackers = new ArrayList<>();
            this.trackers.put("NotViewable", nonViewableTrackers);
          } 
          nonViewableTrackers.add(new Tracker(nonViewable));
        } 
      } 
      Node undeterminedNode = parser.evaluateNode("ViewUndetermined", impressionNode);
      if (undeterminedNode != null) {
        String undetermined = undeterminedNode.getTextContent();
        if (StringUtils.isNotBlank(undetermined)) {
          List<Tracker> undeterminedTrackers = this.trackers.get("ViewUndetermined");
          if (undeterminedTrackers == null) {
            undeterminedTrackers = new ArrayList<>();
            this.trackers.put("ViewUndetermined", undeterminedTrackers);
          } 
          undeterminedTrackers.add(new Tracker(undetermined));
        } 
      } 
    } 
  }

  /**
   * Sets the flag only when a VPAID JavaScript file is found and never clears it.
   */
  public final void markVpaid(Node linearNode) {
    String url = evaluateText("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode);
    if (url != null) {
      Logger.a("Valid JS vpaid linearNode : {} " + url);
      this.vpaidJsPresent = true;
    } 
  }

  /**
   * Reads the Tracking elements under the Tellalin extension. Each one is stored under its event
   * attribute's value and appended after any trackers already stored for that name, so
   * event="complete" joins an existing "complete" list.
   */
  public final void parseExtraTrackingEvents(Node inlineNode) {
    Node extensionNode = evaluateNode("Extensions/Extension/Tellalin", inlineNode);
    if (extensionNode != null) {
      NodeList nodes = evaluateNodeList("ExtraTrackingEvents/Tracking", extensionNode);
      for (int index = 0; index < nodes.getLength(); index++) {
        Node node = nodes.item(index);
        // A Tracking element without an event attribute is skipped.
        Node eventNode = node.getAttributes().getNamedItem("event");
        if (eventNode == null)
          continue;
        String event = eventNode.getTextContent();
        Logger.a("Node event: {} " + event);
        if (this.trackers.get(event) == null)
          this.trackers.put(event, new ArrayList<>()); 
        this.trackers.get(event).add(new Tracker(node.getTextContent()));
      } 
    } 
    Logger.a("Trackers: {} " + this.trackers);
  }

  /**
   * The constructor reads the type attribute and logs it; a node without attributes logs nothing.
   */
  public static class Survey implements Serializable {
    public Survey(Node surveyNode) {
      NamedNodeMap namedNodeMap = surveyNode.getAttributes();
      if (namedNodeMap != null) {
        Node attr = namedNodeMap.getNamedItem("type");
        String surveyType = (attr == null) ? null : attr.getTextContent();
        Logger.a("Attribute Value: {} " + surveyType);
        if (attr != null) {
          attr.getTextContent();
        } 
        surveyNode.getTextContent();
      } 
    }
  }
}
