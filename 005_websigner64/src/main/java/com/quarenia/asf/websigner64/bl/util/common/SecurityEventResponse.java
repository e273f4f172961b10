package com.quarenia.asf.websigner64.bl.util.common;

/**
 * Respuesta a un evento de seguridad.
 */
public class SecurityEventResponse {

    /**
     * Holds the answer to a security prompt and whether to remember it. Both values stay mutable
     * through the setters after construction.
     */
    private boolean response;
    private boolean remembered;

    /**
     * @param response Respuesta
     * @param remembered Si se recuerda
     *
     */
    public SecurityEventResponse(boolean response, boolean remembered) {
        this.response = response;
        this.remembered = remembered;
    }

    /**
     * @return boolean
     */
    public boolean acepted() {
        // true means the prompt was accepted.
        return response;
    }

    /**
     * @param response boolean
     */
    public void setResponse(boolean response) {
        this.response = response;
    }

    /**
     * @return boolean
     */
    public boolean remember() {
        return remembered;
    }

    /**
     * @param remembered boolean
     */
    public void setRemember(boolean remembered) {
        this.remembered = remembered;
    }
}
