/*
 * Serves CMS pages and the AJAX endpoints behind them, and adds QR-code images, a padding test
 * response and image upload and delete. Page requests go through the inherited execute with a
 * named view service. Business calls are checked against an optional MD5 request signature, then
 * handed to BusinessExecService. The two GZIP endpoints call refreshTemplate and bizService
 * directly and compress what they return. Upload saves each file to disk and records it through
 * uploadFileService, then reads the image back, rotates and crops it, and rewrites it. The only
 * shared state is the static logger.
 */
package com.sylanix.ecservice.cms.controller;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sylanix.ecservice.common.base.RDPECUtil;
import com.sylanix.ecservice.common.controller.BaseViewController;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.ImageUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.web.upload.service.UploadFileService;
import com.wabacus.config.Config;
import com.wabacus.system.assistant.FilePathAssistant;
import com.wabacus.system.assistant.WabacusAssistant;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class CMSViewController extends BaseViewController{
	private static Log log = LogFactory.getLog(CMSViewController.class);
	/**
	 * Renders the page through the inherited execute with the fixed "cmsViewService" and writes
	 * the HTML straight to the response writer, so nothing is returned.
	 */
	@RequestMapping("{webNo}/CMSView")
	@ResponseBody
	public void cmsView(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		String html=this.execute(request, response, model, webNo, "cmsViewService");
		response.getWriter().write(html);
	}

	/**
	 * Catches every path under /{webNo}/cms/ and renders it through the same view service; this
	 * handler does not read the rest of the path itself.
	 */
	@RequestMapping("/{webNo}/cms/**")
	@ResponseBody
	public void showNavigate(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		String html= this.execute(request, response, model, webNo, "cmsViewService");
		response.getWriter().write(html);
	}
	

	/**
	 * An empty qrValue returns at once with no body. Otherwise the value is encoded as a 300x300
	 * QR code (UTF-8, error correction level M) and streamed as PNG. Any failure is logged and the
	 * status is set to 500. The stream is flushed and closed in finally, and errors while closing
	 * are ignored.
	 */
	@RequestMapping("/**/getQR-Image")
	@ResponseBody
	public void getQRImage(HttpServletRequest request,HttpServletResponse response,String qrValue){
		ServletOutputStream stream = null;//输出流  
        try{  
            if(StringUtil.isEmpty(qrValue)) return;  
            int width = 300;//图像宽度  
            int height = 300;//图像高度  
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();   
            Hashtable hints = new Hashtable();//内容所使用字符集编码  
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);  
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");    
            stream = response.getOutputStream();  
            // encode throws when the value cannot be encoded; the catch below handles that case.
            BitMatrix m = multiFormatWriter.encode(qrValue, BarcodeFormat.QR_CODE, width, height,hints);//生成矩          
            MatrixToImageWriter.writeToStream(m, "png", stream);
        }catch(Exception e){  
        	log.error(e.toString(), e);
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }finally{
        	if(stream != null) {
        		try {
					stream.flush();
					stream.close();
				} catch (IOException e) {
				}
        	}
        }
	}

	/**
	 * refData is an optional JSON string whose PAGE_VIEWSERVICE key picks the view service. For
	 * example, refData={"PAGE_VIEWSERVICE":"x"} renders with service "x". A missing, unparsable or
	 * keyless refData falls back to "cmsViewService".
	 */
	@RequestMapping(value="/{webNo}/**/refreshTemplate",method= RequestMethod.POST)
	@ResponseBody
	public String  refreshTemplate(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		String refData=request.getParameter("refData");
		String pageViewService="cmsViewService";
		if(StringUtil.isNotEmpty(refData)){
			JSONObject jRefData=JSONUtil.getJSONObjectFromStr(refData);
			if(jRefData!=null&&jRefData.get("PAGE_VIEWSERVICE")!=null){
				pageViewService=jRefData.getString("PAGE_VIEWSERVICE");
			}
		}
		String html=this.execute(request, response, model, webNo, pageViewService);
		// An empty render is replaced by a single space, so the response body is never empty.
		if(StringUtil.isEmpty(html)) html = " ";
		return html;
	}

	@RequestMapping("/{webNo}/**/biz-service")
	@ResponseBody
	public JSONObject bizService(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		// The business number is the path segment just before the final one. For example,
		// /ctx/w1/a/orderService/biz-service has "/biz-service" cut off, and then "orderService"
		// is taken after the last remaining slash.
		String urlParam=request.getRequestURI();
		int nIndex=urlParam.lastIndexOf("/");
		urlParam=urlParam.substring(0,nIndex);
		nIndex=urlParam.lastIndexOf("/");
		String businessNo="";
		if(nIndex>=0){
			businessNo=urlParam.substring(nIndex+1);
		}		
		Map<String, Object> param = new HashMap<String, Object>();
		String cookieValue=(String) request.getAttribute("COOKIE_VALUE");
		String contextPath=request.getContextPath();
		param.put("contextpath", contextPath);
		Map<String,Object> mapRequest=this.getParameterMap(request);
		JSONObject jReturn=new JSONObject();
		//开发模式(rdp.develop=true)下参数含nosign=1时不需要所要，为了防止恶意使用，nosign请不存储
		String valReq=RDPUtil.getSysConfig("ec.reqSignature");
		// A signature is required only when the config value ec.reqSignature is "1". In develop
		// mode, a request with nosign=1 skips the check. Otherwise checkSignature must pass or the
		// call returns RESULT -1. Because of short-circuiting, checkSignature (which removes
		// "signature" from mapRequest) runs only when the first two tests let it.
		if("1".equals(valReq)&&!("1".equals(mapRequest.get("nosign"))&&RDPUtil.isDevelop())&&!checkSignature(mapRequest,businessNo,cookieValue)){
			jReturn.put("RESULT", "-1");
			jReturn.put("MESSAGE", "Illegal request !");
			return jReturn;
		}
		// Only String values are copied into param, each HTML-decoded and then stripped of emoji.
		// Values of any other type are left out.
		Map<String,Object> mapRequestDecode=new HashMap<String, Object>();
		Iterator<String> keys = mapRequest.keySet().iterator(); 
		while(keys.hasNext()){
			String key=keys.next();
			Object value=mapRequest.get(key);
			if(value instanceof String){
				value=StringUtil.htmlDecode((String)value);
				value=StringUtil.filterEmoji((String)value);
				mapRequestDecode.put(key, value.toString());
			}
		}
		param.putAll(mapRequestDecode);

		// These keys are put after the request parameters, so they override any request parameter
		// with the same name.
		param.put("COOKIE_VALUE", cookieValue);
		param.put("WEB_NO", webNo);
		param.put("BUSINESS_NO", businessNo);
		param.put("CLIENT_IP", RDPECUtil.getClientIP(request));
		// RESULT -1 is preset, but it is replaced by the service output on success; on an
		// exception the error is rethrown and this object is not returned.
		jReturn.put("RESULT", "-1");
		try {

			printSystemTime(request.getParameter("nopublish"),"receive" + businessNo);
			Map<String, Object> mapReturn = RDPUtil.execBaseBizService("BusinessExecService", param);
			printSystemTime(request.getParameter("nopublish"),"end" + businessNo);
			// The original request map is echoed under REQUEST. Null values are turned into "" so
			// that each key carries a value through the map-to-JSON-string-to-JSONObject round
			// trip.
			mapReturn.put("REQUEST", mapRequest);
			keys = mapReturn.keySet().iterator(); 
			while(keys.hasNext()){
				String key=keys.next();
				Object value=mapReturn.get(key);
				if(value==null){
					mapReturn.put(key, "");
				}
			}
			jReturn=JSONUtil.getJSONObjectFromStr(JSONUtil.getJSONStrFromMap(mapReturn));
			return jReturn;
		} catch (Exception e) {
			log.error(e.toString());
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * Two calls are exempt: customerService/getToken and MDMBizService/checkVersion. For every
	 * other call, the expected value is MD5(businessNo + MD5(sorted params, UTF-8) + cookieValue),
	 * compared with the "signature" parameter. The "signature" key is removed from the caller's
	 * map before hashing, so it is not part of the signed string and is missing from any later use
	 * of that map.
	 */
	private boolean checkSignature(Map<String,Object> mapRequest,String businessNo,String cookieValue){
		//获取token
		if("customerService".equals(businessNo)&&"getToken".equals(mapRequest.get("method"))){
			return true;
		}
		//强制升级判断版本
		if("MDMBizService".equals(businessNo)&&"checkVersion".equals(mapRequest.get("method"))){
			return true;
		}
		boolean isValid=true;
		String strSignature=(String)mapRequest.get("signature");
		mapRequest.remove("signature");
		//参数排序
		String[] params= new String[mapRequest.size()];
		Object[] objParams= mapRequest.entrySet().toArray();;
		
		// Each entry becomes "key=value". getValue is joined by string concatenation, so a value
		// of any type is turned into text here despite the cast.
		for(int i=0;i<objParams.length;i++){
			Map.Entry<String,String> e=(Map.Entry<String, String>) objParams[i];
			params[i]=e.getKey()+"="+e.getValue();
		}
		// Whole "key=value" strings are sorted and joined with "&". For example, b=2 and a=1 give
		// "a=1&b=2".
		Arrays.sort(params);
		String strParams="";
		for(String s:params){
			strParams+=s+"&";
		}
		// Drops the trailing "&"; an empty parameter map leaves the string empty and hashes that.
		if(strParams.length()>0) strParams=strParams.substring(0,strParams.length()-1);
		String strParamsMD5=StringUtil.MD5(strParams, "UTF-8");
		strParamsMD5=StringUtil.MD5(businessNo+strParamsMD5+cookieValue);
		isValid=strParamsMD5.equals(strSignature)?true:false;
		return isValid;
	}
	
	/**
	 * Sends the same HTML as refreshTemplate through a GZIP stream in UTF-8. Closing the writer
	 * finishes the GZIP trailer, so the close must not be skipped.
	 */
	@RequestMapping(value="/{webNo}/**/refreshTemplateByGZip",method= RequestMethod.POST)
	@ResponseBody
	public void refreshTemplateByGZip(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		String strReturn=refreshTemplate(request, response, model, webNo);
		PrintWriter pw=new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()),"UTF-8"));
		pw.write(strReturn);
		pw.flush();
		pw.close();
	}
	
	/**
	 * The content type is set before anything is written, because it cannot change once the body
	 * starts. The gzipped body is the JSON text of bizService.
	 */
	@RequestMapping(value="/{webNo}/**/biz-serviceByGZip",method= RequestMethod.POST)
	@ResponseBody
	public void bizServiceByGZip(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		response.setContentType("text/html; charset=utf-8");
		String strReturn=bizService(request, response, model, webNo).toString();
		PrintWriter pw=new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()),"UTF-8"));
		pw.write(strReturn);
		pw.flush();
		pw.close();
	}
	

	@RequestMapping("/{webNo}/**/net-Test")
	@ResponseBody
	public String netTest(HttpServletRequest request,HttpServletResponse response,ModelMap model,@PathVariable String webNo) throws Exception{
		// The length defaults to 64 and is raised to 64 when smaller. For example, len=10 returns
		// 64 characters and len=100 returns 100.
		int nLen=StringUtil.toInt(request.getParameter("len"), 64);
		if(nLen<64) nLen=64;
		String strRetrun="";
		StringBuffer strData=new StringBuffer("<div style='position:absolute;width:100%;height:100%;top:0;left:0;z-index:9999;' onclick='$(this).remove();'>");
		for(int i=1;i<10;i++){
			// Appending the buffer to itself doubles it. Nine rounds make it 512 times the opening
			// tag, and the result is truncated to nLen or returned whole if nLen is larger.
			strData.append(strData);
		}
		if(nLen>=strData.length()){
			strRetrun=strData.toString();
		}else{
			strRetrun=strData.substring(0,nLen);
		}
		log.debug(strRetrun.length());
		return strRetrun;
	}
	/**
	 * Each "uploadFile" part is saved as <rdp.file.path real path>/<date without
	 * dashes>/<uuid32><ext> and recorded through uploadFileService. The image is then read back,
	 * rotated and cropped, and written again. jReturn is overwritten for each file, so only the
	 * last file's details are returned; with no files the result is an empty object.
	 */
	@RequestMapping(value="/**/ecUploadFile",method= RequestMethod.POST)
	@ResponseBody
	public JSONObject ecUploadFile(HttpServletRequest request){
		JSONObject jReturn=new JSONObject();
		try {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			List<MultipartFile> listFiles=multipartRequest.getFiles("uploadFile");
			String strSavePath=RDPUtil.getSysConfig("rdp.file.path");
			//定义文件存放时的节目,使用相对路径，默认为当前日期yyyymmdd方式,产生一个随机文件id（使用32为16进制字符的
			//uuid）
			strSavePath=WabacusAssistant.getInstance().parseConfigPathToRealPath(strSavePath,Config.webroot_abspath);
			String strRelativePath=StringUtil.getNowDate().replaceAll("-", "");
			strSavePath=strSavePath+"/"+strRelativePath+"/";
			for(MultipartFile file:listFiles){
				String fileId=StringUtil.getUuid32();
				//源文件名称
				String uploadFileName=file.getOriginalFilename();
				String uploadFileExt=".jpg";
				// The extension is taken from the last dot only when that dot is not the first
				// character. For example, "photo.png" gives ".png", while "photo" or ".bashrc"
				// gives ".jpg".
				int nIndex=uploadFileName.lastIndexOf(".");
				if(nIndex>0){
					uploadFileExt=uploadFileName.substring(nIndex);
				}
				FilePathAssistant.getInstance().checkAndCreateDirIfNotExist(strSavePath);
				String fileName=fileId+uploadFileExt;
				//保存文件
				InputStream in = file.getInputStream();
				BufferedOutputStream out =new BufferedOutputStream(new FileOutputStream(new File(strSavePath+fileName)));
				Streams.copy(in, out, true);
				String bizId=request.getParameter("bizid");
				if(StringUtil.isEmpty(bizId)) bizId="";
				String filecount=request.getParameter("filecount");
				if(StringUtil.isEmpty(filecount)) filecount="1";
				//保存文件信息
				UploadFileService uploadFileService=(UploadFileService) RDPContext.getContext().getBean("uploadFileService");
				uploadFileService.txUploadFile(fileId, "WEB",strRelativePath, fileName, uploadFileName,bizId,filecount);
				//生成服务器上文件路径
				Map<String, String> params=new HashMap<String, String>();
				params.put("FILE_ID", fileId);
				params.put("RELATIVE_PATH", strRelativePath);
				params.put("FILE_NAME", fileName);
				String fileURL=RDPUtil.getSysConfig("rdp.file.staticurl");
				if(StringUtil.isEmpty(fileURL)) fileURL=RDPUtil.getSysConfig("rdp.file.url");
				String width=request.getParameter("width");
				String height=request.getParameter("height");
				String waterConfig=RDPUtil.getSysConfig("rdp.image.watermark");
				//文件裁剪
				String cutX=request.getParameter("cutX");
				String cutY=request.getParameter("cutY");
				String cut=request.getParameter("cut");
				String rotate=request.getParameter("rotate");
				// Both streams are closed before ImageIO reads the file, so it sees the fully
				// written bytes.
				in.close();
				out.close();
				File f=new File(strSavePath+fileName);
				BufferedImage src=ImageIO.read(f);
				// Orientation stays 1 (no extra rotation) whenever EXIF reading fails, for example
				// for a non-JPEG file or when the tag is absent.
				int orientation=1;
				try{
					Metadata metadata = JpegMetadataReader.readMetadata(f); 
					Directory directory = metadata .getDirectory(ExifIFD0Directory.class);
					orientation=directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				}catch(Exception ex){
				}
				if(StringUtil.isNotEmpty(rotate)){
					src=ImageUtil.Rotate(src, StringUtil.toInt(rotate, 0));
				}
				// The EXIF orientation values 6, 3 and 8 are corrected by rotating 90, 180 and
				// 270. Any requested rotate has already been applied before this.
				if(orientation==6){
					src=ImageUtil.Rotate(src, 90);
				}else if(orientation ==3){
					src=ImageUtil.Rotate(src, 180);
				}else if(orientation==8){
					src=ImageUtil.Rotate(src, 270);
				}
				// With cut=1, the image is cropped at cutX/cutY to width by height (missing
				// numbers become 0). width and height are then cleared so getFileName gets no size
				// from the request.
				if("1".equals(cut)){
					src=ImageUtil.cut(src, StringUtil.toInt(cutX, 0), StringUtil.toInt(cutY, 0), StringUtil.toInt(width, 0), StringUtil.toInt(height, 0));
					width="";
					height="";
				}
				// The image is always re-encoded as JPEG under the same name, whatever the
				// original extension.
				ImageIO.write(src, "JPEG", new File(strSavePath+fileName));

				// The name returned here replaces FILE_NAME before the URL template
				// (rdp.file.staticurl, or else rdp.file.url) is filled in.
				String scaleFileName=ImageUtil.getFileName(strSavePath, fileName,width,height,"","",waterConfig,"H","","");
				params.put("FILE_NAME", scaleFileName);
				String strFilePath=StringUtil.replaceParam(fileURL,params);
				jReturn.put("serverFilePath", strFilePath);
				jReturn.put("fileId", fileId);
				jReturn.put("fileName", fileName);
				jReturn.put("savePath", strSavePath);
				// Clears the cached entry for this bizid and stamps BIZDATA_UPDATETIME with the
				// current time, through the inherited cache methods.
				delete("FILE_"+bizId);
				saveCache("BIZDATA_UPDATETIME", StringUtil.getNowTime());
			}
			return jReturn;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, RESULT -1 is added to whatever fields earlier files already put into
			// jReturn.
			jReturn.put("RESULT", -1);
		}
		return jReturn;
	}
	/**
	 * RESULT 1 is set only when fileId is non-empty and deleteFile does not throw. An empty fileId
	 * returns an empty object, and an exception returns RESULT -1.
	 */
	@RequestMapping(value="/**/ecDeleteFile",method= RequestMethod.POST)
	@ResponseBody
	public JSONObject ecDeleteFile(HttpServletRequest request){
		JSONObject jReturn=new JSONObject();
		try {
			String fileId=request.getParameter("fileId");
			if(StringUtil.isNotEmpty(fileId)){
				UploadFileService uploadFileService=(UploadFileService) RDPContext.getContext().getBean("uploadFileService");
				uploadFileService.deleteFile(fileId);
				jReturn.put("RESULT", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			jReturn.put("RESULT", -1);
		}
		return jReturn;
	}
}
