/*
 * A data holder that carries a result code plus the airplayName, airplayTxt, airtunesName and
 * airtunesTxt strings.
 */
package com.renvivex.easiair.protocol.airplay;

import com.renvivex.easiair.protocol.SinglePort;

public class BonjourResponse extends SinglePort {

    private int resultType; //处理结果
    /**
     * Each accessor pair only stores or returns its field; no setter validates or copies its
     * input, and unset strings stay null.
     */
    private String airplayName;
    private String airplayTxt;
    private String airtunesName;
    private String airtunesTxt;

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public String getAirplayName() {
        return airplayName;
    }

    public void setAirplayName(String airplayName) {
        this.airplayName = airplayName;
    }

    public String getAirplayTxt() {
        return airplayTxt;
    }

    public void setAirplayTxt(String airplayTxt) {
        this.airplayTxt = airplayTxt;
    }

    public String getAirtunesName() {
        return airtunesName;
    }

    public void setAirtunesName(String airtunesName) {
        this.airtunesName = airtunesName;
    }

    public String getAirtunesTxt() {
        return airtunesTxt;
    }

    public void setAirtunesTxt(String airtunesTxt) {
        this.airtunesTxt = airtunesTxt;
    }
}
