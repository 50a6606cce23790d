/*
 * Read-only contract; implementations supply the values, and the IP filter rules come back as a
 * Pair of two string lists.
 */
package com.pelvafen.client.domain.interfaces;

import java.util.List;

import kotlin.Pair;

/** 实现类提供 dnsMode / dnsServers / 当前 service_type / IP 过滤规则。 */
public interface ServerlistDnsConfigProvider {
	String getServerlistDnsMode();

	List<String> getServerlistDnsServers();

	String getCurrentServiceType();

	boolean hasIpFilterRules();

	Pair<List<String>, List<String>> getCurrentIpFilterRules();
}
