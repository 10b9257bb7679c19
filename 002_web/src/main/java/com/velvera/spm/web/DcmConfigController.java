/*
 * Exposes endpoints under dcm/config for reading and changing the DCM server's collection state
 * and global properties. Each request is passed straight to the DCM interface that the injected
 * DcmService returns from getDcm(). Global properties arrive as JSON text, which Gson maps back to
 * a GlobalProperty constant.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.GlobalProperty;
import com.velvera.spm.web.service.DcmService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dcm/config")
public class DcmConfigController extends SpmController {

    /**
     * Taken from the parent controller's getGson() so that parsing here matches the JSON used
     * elsewhere in the controllers.
     */
    private Gson gson;
    private DcmService dcmService;
    
    @Autowired
    public DcmConfigController(DcmService dcmService) {
    	this.dcmService = dcmService;
    	this.gson = getGson();
    }
    
    @RequestMapping(value = "/collectionState", method = RequestMethod.GET)
    @ResponseBody
    public boolean getCollectionState() throws Exception_Exception{
    	return dcmService.getDcm().getCollectionState();
    }
    
    @RequestMapping(value = "/globalProperty", method = RequestMethod.GET)
    @ResponseBody
    public String getGlobalProperty(@RequestParam("globalProperty") String strGlobalProperty) throws Exception_Exception{
    	// The parameter must be the JSON string form that Gson gives a GlobalProperty constant,
    	// which is turned back into that constant before the lookup.
    	GlobalProperty globalProperty = gson.fromJson(strGlobalProperty, GlobalProperty.class);
    	return dcmService.getDcm().getGlobalProperty(globalProperty);
    }
    
    @RequestMapping(value = "/collectionState", method = RequestMethod.PUT)
    @ResponseBody
    public void setCollectionState(@RequestParam("enabled") boolean enable) throws Exception_Exception{
    	dcmService.getDcm().setCollectionState(enable);
    }
    
    @RequestMapping(value = "/globalProperty", method = RequestMethod.PUT)
    @ResponseBody
    public void setGlobalProperty(@RequestParam("globalProperty") String strGlobalProperty, @RequestParam("value") String value) throws Exception_Exception{
    	// A request parameter can only carry text, so the word null in any letter case becomes a
    	// Java null before it reaches setGlobalProperty. Every other string is passed on
    	// unchanged.
    	if (value.equalsIgnoreCase("null")) value = null;
    	GlobalProperty globalProperty = gson.fromJson(strGlobalProperty, GlobalProperty.class);
    	dcmService.getDcm().setGlobalProperty(globalProperty, value);
    }
}
