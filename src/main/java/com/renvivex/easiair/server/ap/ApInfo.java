/*
 * Plain holder for one access point's host IP, SSID, pre-shared key and band label, filled by the
 * AP providers and read by ApUtil; toString prints every field, the key included.
 */
package com.renvivex.easiair.server.ap;

public class ApInfo {

	private String hostIp;
	private String ssid;
	private String psk;
	private String band;

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPsk() {
		return psk;
	}

	public void setPsk(String psk) {
		this.psk = psk;
	}

	public String getBand() {
		return band;
	}

	public void setBand(String band) {
		this.band = band;
	}

	@Override
	public String toString() {
		return "ApInfo:[hostIp:" + hostIp + ",ssid:" + ssid + ",psk:" + psk + ",band:" + band + "]";
	}

}
