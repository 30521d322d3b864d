/*
 * Merges library manifests into an app manifest using the DOM. The app file is parsed first, and
 * its uses-permission names and application children, keyed by tag plus android:name, are indexed.
 * Each library after the output path then adds unseen permissions and components, or appends child
 * elements to a component already present. clean rewrites the whole tree, and the result is
 * written indented to the second argument.
 */
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small manifest merger: "APP_MANIFEST OUT LIB_MANIFEST...". Adds the libraries' permissions and
 * application components (with their meta-data, merged where several libraries declare one service),
 * replaces ${applicationId} and drops tools: attributes.
 */
public class MergeManifests {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getAttributeNS(ANDROID, "name") and the TOOLS check in clean
        // match attributes by namespace URI rather than by prefix.
        f.setNamespaceAware(true);
        DocumentBuilder db = f.newDocumentBuilder();
        Document app = db.parse(new File(args[0]));
        Element root = app.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> permissions = new HashSet<>();
        Map<String, Element> components = new HashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals("uses-permission")) permissions.add(e.getAttributeNS(ANDROID, "name"));
        }
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The key joins tag and name, e.g. "service" plus "com.x.Svc" gives
            // "servicecom.x.Svc", so an activity and a service with the same name stay separate
            // entries.
            if (n instanceof Element e) components.put(e.getTagName() + e.getAttributeNS(ANDROID, "name"), e);
        }
        for (int i = 2; i < args.length; i++) {
            Element lib = db.parse(new File(args[i])).getDocumentElement();
            for (Node n = lib.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && e.getTagName().equals("uses-permission")
                        && permissions.add(e.getAttributeNS(ANDROID, "name"))) {
                    // Inserting before application keeps the permissions ahead of the application
                    // element in the output.
                    root.insertBefore(app.importNode(e, true), application);
                }
            }
            NodeList apps = lib.getElementsByTagName("application");
            // A library manifest without an application element contributes only its permissions.
            if (apps.getLength() == 0) continue;
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                String key = e.getTagName() + e.getAttributeNS(ANDROID, "name");
                Element have = components.get(key);
                if (have == null) {
                    have = (Element) app.importNode(e, true);
                    application.appendChild(have);
                    components.put(key, have);
                } else {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) have.appendChild(app.importNode(c, true));
                    }
                }
            }
        }
        clean(root, pkg);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    static void clean(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shifts the indexes of the later
        // ones in the map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getNodeName())) e.removeAttributeNode((org.w3c.dom.Attr) a);
            else a.setNodeValue(a.getNodeValue().replace("${applicationId}", pkg));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) clean(c, pkg);
        }
    }
}
