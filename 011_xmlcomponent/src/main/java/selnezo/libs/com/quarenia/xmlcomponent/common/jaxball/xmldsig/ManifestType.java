package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Manifiesto (<code>ds:Manifest</code>).
 */
public interface ManifestType {
}
