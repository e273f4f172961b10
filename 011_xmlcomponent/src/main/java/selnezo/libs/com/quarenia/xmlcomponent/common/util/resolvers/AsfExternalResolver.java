/*
 * Plugs an ordered list of resolver DAOs into Apache XML Security as a resource resolver, so
 * signature references are dereferenced by whichever DAO first accepts their URI. The list is
 * loaded once per instance from XmlResolverDaoFactory by name. engineCanResolve and engineResolve
 * both run the same first-match search over that list, and both wrap the reference's owner element
 * in a fresh XmlResolverInfo. A subclass can switch resolution off through mustResolve or pick
 * another list through the protected constructor.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

public class AsfExternalResolver extends ResourceResolverSpi {



    public static final String BEFORE_LIST_NAME = "before";
    public static final String AFTER_LIST_NAME = "after";


    /**
     * Order matters: findDao returns the first entry whose canResolve accepts the URI, so earlier
     * DAOs take precedence.
     */
    private XmlResolverDao[] daos = null;

    public AsfExternalResolver() {
        this(BEFORE_LIST_NAME);

    }

    /**
     * The public constructor passes BEFORE_LIST_NAME; subclasses may pass another name to load a
     * different DAO list.
     */
    protected AsfExternalResolver(String listName) {
        daos = XmlResolverDaoFactory.getResolverList(listName);
    }

    /**
     * Searches the DAOs again and opens the chosen DAO's stream, then wraps it with the raw URI
     * attribute value as the source URI.
     */
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI)
        throws ResourceResolverException {
        try {

            Element elem = uri.getOwnerElement();
            String uriNodeValue = uri.getNodeValue();

            XmlResolverInfo resInfo = new XmlResolverInfo();
            resInfo.setDsReference(elem);
            XmlResolverDao dao = findDao(uriNodeValue, resInfo);

            InputStream res = dao.resolve(uriNodeValue, resInfo);

            XMLSignatureInput result = new XMLSignatureInput(res);
            result.setSourceURI(uriNodeValue);

            return result;
        } catch (Exception ex) {
            throw new ResourceResolverException("generic.EmptyMessage",
                                                ex, uri, BaseURI);
        }
    }

    private XmlResolverDao findDaoForAttr(Attr uri) {
        // A missing or empty list yields null, so engineCanResolve answers false.
        if ( daos == null || daos.length == 0 ) return null;

        Element elem = uri.getOwnerElement();
        String uriNodeValue = uri.getNodeValue();
        XmlResolverInfo resInfo = new XmlResolverInfo();
        resInfo.setDsReference(elem);
        XmlResolverDao dao = findDao(uriNodeValue, resInfo);
        return dao;
    }

    /**
     * Linear first-match search; null when no DAO accepts the URI.
     */
    private XmlResolverDao findDao(String uriNodeValue,
                                   XmlResolverInfo resInfo) {
        for (int i=0; i<daos.length; i++) {
            if (daos[i].canResolve(uriNodeValue, resInfo) ) {
                return daos[i];
            }
        }
        return null;
    }

    public boolean engineCanResolve(Attr uri, String BaseURI) {

        // Subclasses returning false from mustResolve decline every URI without consulting the
        // DAOs.
        if (!mustResolve()) return false;

        XmlResolverDao dao = findDaoForAttr(uri);

        if (dao != null ) {
            return true;
        }
        return false;
    }


    protected boolean mustResolve() {
        return true;
    }

}
