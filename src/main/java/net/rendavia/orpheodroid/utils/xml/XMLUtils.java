/*
 * Two stateless static helpers: one reads the text held by a DOM element's children, the other
 * prepends an optional path prefix to a file name.
 */
package net.rendavia.orpheodroid.utils.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {
	
	public static String getNodeValue(Element node) {
		String res=null;
		if(node == null) {
			res = null;
		} else {
			NodeList nList = node.getChildNodes();
			// Several children, such as text split around a CDATA section, are joined in order, so
			// "a" and "b" give "ab".
			if(nList.getLength()>1) {
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<nList.getLength();i++) {
					sb.append(nList.item(i).getNodeValue());
				}
				res =  sb.toString();
			} else { // at most one child
				if(node.getFirstChild()!=null)
					res = node.getFirstChild().getNodeValue();
			}
		}
		return res;
	}

	public static String getFilename(String prefixPath, String value) {
		String res;
		if(prefixPath==null) {
				res = value;
			} else {
				// No separator is added: "img/" plus "a.png" gives "img/a.png".
				res = prefixPath+value;
			}
		return res;
	}



}
