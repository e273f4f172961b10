package selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler;

/**
 * Marca de los objetos con par&aacute;metros adicionales que la aplicaci&oacute;n que usa el componente
 * entrega a sus propias implementaciones de los motores (p.ej. el certificado elegido).
 */
public interface ExtraParamsHandlerIface {
}
