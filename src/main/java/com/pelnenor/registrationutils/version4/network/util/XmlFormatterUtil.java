/*
 * Unwraps a parsed service response in place: it reads the ReturnCode from the Code element and
 * makes the ReturnValue element the new document root, copying the attributes of the outer element
 * or elements onto it. BARE expects ReturnValue and Code directly under the root, while WRAPPED
 * expects them one level deeper, under the root's first child.
 */
package com.pelnenor.registrationutils.version4.network.util;

import com.pelnenor.registrationutils.version4.bo.util.ReturnCode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlFormatterUtil {

	public static ReturnCode formatXml(Document doc, XmlFormat format) {

		// Returned unchanged when no Code element is found, so a missing code reads as Error.
		ReturnCode code = ReturnCode.Error;
		NodeList allNodes = doc.getChildNodes(); // Node-1

		// The first child is taken as the envelope; its attributes are saved before it may be
		// replaced.
		Node topNode_1 = allNodes.item(0); // Node-1
		NamedNodeMap topNodeAttribs_1 = topNode_1.getAttributes();

		Node toReplace = null;

		switch (format) {
			case BARE:
				NodeList allNodes_2s = allNodes.item(0).getChildNodes(); // Node-1
				for (int i = 0; i < allNodes_2s.getLength(); i++) {
					// Names match case-insensitively but in full; a later Code overrides an
					// earlier one, and unknown code text makes valueOf throw
					// IllegalArgumentException.
					if (allNodes_2s.item(i).getNodeName().equalsIgnoreCase("ReturnValue")) {
						toReplace = allNodes_2s.item(i); // Node-2
					} else if (allNodes_2s.item(i).getNodeName().equalsIgnoreCase("Code")) {
						code = ReturnCode.valueOf(allNodes_2s.item(i).getFirstChild().getNodeValue());
					}
				}
				// Without a ReturnValue, BARE leaves the document as it was.
				if (toReplace != null) {
					doc.replaceChild(toReplace, topNode_1);
					Element rootElt = doc.getDocumentElement();
					for (int i = 0, maxi = topNodeAttribs_1.getLength(); i < maxi; i++) {
						Node attr = topNodeAttribs_1.item(i);
						rootElt.setAttribute(attr.getNodeName(), attr.getNodeValue());
					}
				}
				break;
			case WRAPPED:
				NodeList allNodes_2a = allNodes.item(0).getChildNodes(); // Node-1
				// Taken as is, so the wrapper must be the root's first child node, not text.
				Node topNode_2a = allNodes_2a.item(0); // Node-2
				NamedNodeMap topNodeAttribs_2a = topNode_2a.getAttributes();

				NodeList allNodes_3a = allNodes_2a.item(0).getChildNodes(); // Node-2
				for (int i = 0; i < allNodes_3a.getLength(); i++) {
					// contains rather than equals lets prefixed names such as ns:ReturnValue
					// match; a name containing both words counts as ReturnValue.
					if (allNodes_3a.item(i).getNodeName().contains("ReturnValue")) {
						toReplace = allNodes_3a.item(i); // Node-3
					} else if (allNodes_3a.item(i).getNodeName().contains("Code")) {
						code = ReturnCode.valueOf(allNodes_3a.item(i).getFirstChild().getNodeValue());
					}
				}
				if (toReplace != null) {
					// Renamed so the new root is plain ReturnValue whatever prefix it had.
					doc.renameNode(toReplace, null, "ReturnValue");
					doc.replaceChild(toReplace, topNode_1);
				}

				// Unlike BARE, attributes are copied even when no ReturnValue was found, onto the
				// original root; outer-level attributes go first, so a name set on both levels
				// keeps the inner value.
				Element rootElt = doc.getDocumentElement();
				for (int i = 0, maxi = topNodeAttribs_1.getLength(); i < maxi; i++) {
					Node attr = topNodeAttribs_1.item(i);
					rootElt.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				for (int i = 0, maxi = topNodeAttribs_2a.getLength(); i < maxi; i++) {
					Node attr = topNodeAttribs_2a.item(i);
					rootElt.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				break;
			default:
				break;
		}
		return code;
	}

}
