package com.quarenia.asf.websigner64.bl.sign.xml.util;

/**
 * Clase con funciones y/o constantes necesarias para la utilización del componente xml.
 */
public class XMLComponentUtil {
    /**
     * Propiedades para el componente XMLComponent.
     */
    public static final String PROPERTY_FILE="/com/quarenia/asf/websigner64/bl/core/XMLComponent.properties";
    /**
     * Radix a aplicar a los números de serie.
     */
    public static final int serialNumberConversorRadix=16;
}
