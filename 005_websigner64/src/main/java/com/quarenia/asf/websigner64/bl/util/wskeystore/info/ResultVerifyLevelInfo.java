/*
 * Mutable holder for a verification outcome, an Integer result code plus an error text, both set
 * in the constructor, changeable by setters and never checked for null.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.info;

public class ResultVerifyLevelInfo {
    private Integer verifyResult;

    private String error;

    public ResultVerifyLevelInfo(Integer verifyResult, String error) {
	super();
	this.verifyResult = verifyResult;
	this.error = error;
    }

    public Integer getVerifyResult() {
	return this.verifyResult;
    }

    public void setVerifyResult(Integer verifyResult) {
	this.verifyResult = verifyResult;
    }

    public String getError() {
	return this.error;
    }

    public void setError(String error) {
	this.error = error;
    }
}
