/*
 * Renders the report page named by PAGEID through WabacusFacade, using the whole params map and
 * the JVM default locale. The output string is returned under WABACUS_HTML.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.wabacus.WabacusFacade;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("wabacusService")
public class WabacusService implements RDPBaseBizService {
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> execute(Map params) {
        Map<String, Object>  mapReturn = new HashMap<String, Object>();
        String pageId = (String) params.get("PAGEID");
        String strOut =WabacusFacade.displayReport(pageId, params,Locale.getDefault());
        mapReturn.put("WABACUS_HTML",strOut);
        return mapReturn;
    }

}
