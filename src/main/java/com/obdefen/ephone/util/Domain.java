/*
 * Serializable holder for nine configuration values, all kept as strings. It can be filled through
 * the all-arguments constructor, or through the empty constructor and the setters. Nothing is
 * parsed or checked, so a field such as kSipRegTimeout holds whatever text it was given.
 */
package com.obdefen.ephone.util;

import java.io.Serializable;

public class Domain implements Serializable {
	
	/**
	 * Fields are package-private, so classes in this package can read and write them without the
	 * getters.
	 */
	String SipPageFlag ;
	String kSipAPNS;
	String kSipDetectNat;
	String kSipDomain;
	String kSipProxySrv;
	String kSipRegTimeout;
	String kSipSound;
	String sip_instruction;
	String sip_provider;
	
	public String getSipPageFlag() {
		return SipPageFlag;
	}
	public void setSipPageFlag(String sipPageFlag) {
		SipPageFlag = sipPageFlag;
	}
	public String getkSipAPNS() {
		return kSipAPNS;
	}
	public void setkSipAPNS(String kSipAPNS) {
		this.kSipAPNS = kSipAPNS;
	}
	public String getkSipDetectNat() {
		return kSipDetectNat;
	}
	public void setkSipDetectNat(String kSipDetectNat) {
		this.kSipDetectNat = kSipDetectNat;
	}
	public String getkSipDomain() {
		return kSipDomain;
	}
	public void setkSipDomain(String kSipDomain) {
		this.kSipDomain = kSipDomain;
	}
	public String getkSipProxySrv() {
		return kSipProxySrv;
	}
	public void setkSipProxySrv(String kSipProxySrv) {
		this.kSipProxySrv = kSipProxySrv;
	}
	public String getkSipRegTimeout() {
		return kSipRegTimeout;
	}
	public void setkSipRegTimeout(String kSipRegTimeout) {
		this.kSipRegTimeout = kSipRegTimeout;
	}
	public String getkSipSound() {
		return kSipSound;
	}
	public void setkSipSound(String kSipSound) {
		this.kSipSound = kSipSound;
	}
	public String getSip_instruction() {
		return sip_instruction;
	}
	public void setSip_instruction(String sipInstruction) {
		sip_instruction = sipInstruction;
	}
	public String getSip_provider() {
		return sip_provider;
	}
	public void setSip_provider(String sipProvider) {
		sip_provider = sipProvider;
	}
	/**
	 * Arguments are assigned in parameter order. All nine are String, so passing them in a
	 * different order silently swaps values instead of failing to compile.
	 */
	public Domain(String sipPageFlag,String kSipAPNS,String kSipDetectNat,
			String kSipDomain,String kSipProxySrv,String kSipRegTimeout,
			String kSipSound,String sipInstruction,String sipProvider){
		this.SipPageFlag = sipPageFlag;
		this.kSipAPNS = kSipAPNS;
		this.kSipDetectNat = kSipDetectNat;
		this.kSipDomain = kSipDomain;
		this.kSipProxySrv = kSipProxySrv;
		this.kSipRegTimeout = kSipRegTimeout;
		this.kSipSound = kSipSound;
		this.sip_instruction = sipInstruction;
		this.sip_provider = sipProvider;
	}
	/**
	 * Leaves every field null until its setter is called.
	 */
	public Domain(){
		
	}
	
}
