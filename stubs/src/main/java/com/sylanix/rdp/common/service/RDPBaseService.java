// Stand-in for the maker's platform interface of a scheduled job, written from its callers in this tree.
package com.sylanix.rdp.common.service;

public interface RDPBaseService {
	String execute(String param);
}
