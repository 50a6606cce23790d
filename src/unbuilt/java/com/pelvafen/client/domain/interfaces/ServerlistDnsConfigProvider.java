package com.pelvafen.client.domain.interfaces;

import java.util.List;

import x2.f_2;

/** 实现类提供 dnsMode / dnsServers / 当前 service_type / IP 过滤规则。 */
public interface ServerlistDnsConfigProvider {
	String getServerlistDnsMode();

	List<String> getServerlistDnsServers();

	String getCurrentServiceType();

	/**
	 * Lets callers check for rules before reading getCurrentIpFilterRules().
	 */
	boolean hasIpFilterRules();

	f_2 getCurrentIpFilterRules();
}
