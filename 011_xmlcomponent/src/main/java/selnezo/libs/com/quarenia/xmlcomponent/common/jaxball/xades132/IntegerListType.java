package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Lista de enteros (<code>NoticeNumbers</code>).
 */
public interface IntegerListType {
}
