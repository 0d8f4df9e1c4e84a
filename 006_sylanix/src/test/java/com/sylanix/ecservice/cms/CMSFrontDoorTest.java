/*
 * Drives the shop's request entry points through MockMvc and checks the JSON, images and files
 * they answer with. json runs a request and parses the body, and biz builds a GET to a site's
 * biz-service address for a bean and method, carrying the test's session cookie. Most tests create
 * the site first with makeSite; tests that set a system property or sign a customer in undo it in
 * a finally block so later tests start clean. Database effects are read back with direct jdbc
 * queries.
 */
package com.sylanix.ecservice.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.SignIn;
import com.sylanix.rdp.common.util.StringUtil;

/** Jobs 4-9: the biz-service front door, QR images, the network test, uploads, FTL JSON and the provider. */
public class CMSFrontDoorTest extends CMSTestBase {

	private JSONObject json(RequestBuilder request) throws Exception {
		// The whole response body is parsed as one JSON object.
		return JSONObject.fromObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	private MockHttpServletRequestBuilder biz(String webNo, String bean, String method) {
		// The address is site number, bean name, then biz-service.htm; the method travels as a
		// parameter, so callers can add more parameters to the returned builder.
		return get("/" + webNo + "/" + bean + "/biz-service.htm").cookie(cookie).param("method", method);
	}

	@Test
	public void bizServiceAnswersDataUnknownSiteAndBeanException() throws Exception {
		makeSite("");
		JSONObject ok = json(biz(code, "ECCommonService", "selectAddress"));
		// RESULT "1" comes with DATA holding the bean's answer and REQUEST echoing the parameters
		// received.
		assertEquals("1", ok.getString("RESULT"));
		assertTrue(ok.getJSONObject("DATA").getJSONArray("province").size() > 0);
		assertEquals("selectAddress", ok.getJSONObject("REQUEST").getString("method"));
		// The same bean and method under a site number that doesn't exist answers RESULT 2 instead
		// of data.
		assertEquals("2", json(biz("no" + code, "ECCommonService", "selectAddress")).getString("RESULT"));
		// Without an ftl parameter the CMSFTLService call fails, and the answer carries RESULT
		// 1001 with the exception's message.
		JSONObject failed = json(biz(code, "CMSFTLService", "x"));
		assertEquals("1001", failed.getString("RESULT"));
		assertEquals("freemarker template no is empty", failed.getString("EXCEPTION"));
	}

	@Test
	public void signedRequestPassesAndWrongOrMissingSignatureIsRefused() throws Exception {
		makeSite("");
		// Expected signature: MD5 over the bean name, then the MD5 of the query string
		// method=selectAddress, then the session cookie value, all concatenated.
		String signature = StringUtil.MD5("ECCommonService" + StringUtil.MD5("method=selectAddress", "UTF-8") + cookie.getValue());
		// Turns signature checking on for this test only; the finally block clears it so other
		// tests run unsigned.
		System.setProperty("ec.reqSignature", "1");
		try {
			assertEquals("1", json(biz(code, "ECCommonService", "selectAddress").param("signature", signature)).getString("RESULT"));
			// One extra leading character changes the digest, so RESULT is -1.
			JSONObject wrong = json(biz(code, "ECCommonService", "selectAddress").param("signature", "x" + signature));
			assertEquals("-1", wrong.getString("RESULT"));
			assertEquals("Illegal request !", wrong.getString("MESSAGE"));
			// Neither leaving the signature out nor adding nosign=1 gets past the check.
			assertEquals("Illegal request !", json(biz(code, "ECCommonService", "selectAddress")).getString("MESSAGE"));
			assertEquals("Illegal request !", json(biz(code, "ECCommonService", "selectAddress").param("nosign", "1")).getString("MESSAGE"));
			// A correct signature sent without the method parameter no longer matches, since the
			// signed string includes method=selectAddress.
			assertEquals("Illegal request !", json(get("/" + code + "/ECCommonService/biz-service.htm").cookie(cookie).param("signature", signature))
					.getString("MESSAGE"));
			// The GZip entry point, reached by POST with an extra path segment, accepts the same
			// signature; its body is gzip bytes and is unpacked before parsing.
			byte[] zipped = mvc.perform(post("/" + code + "/a/ECCommonService/biz-serviceByGZip.htm").cookie(cookie)
					.param("method", "selectAddress").param("signature", signature)).andReturn().getResponse().getContentAsByteArray();
			String unzipped = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), StandardCharsets.UTF_8);
			assertEquals("1", JSONObject.fromObject(unzipped).getString("RESULT"));
		} finally {
			System.clearProperty("ec.reqSignature");
		}
	}

	@Test
	public void customerIdAsCookieOrTokenIsNoSignIn() throws Exception {
		try {
			// Signs customer c<code> in under the session cookie and keeps the returned id for the
			// checks below.
			String id = SignIn.customer(cookie.getValue(), "c" + code, null);
			// With the session cookie, the token call reports LOGIN_STATUS 1.
			assertEquals("1", json(biz("shop", "customerService", "getToken")).getJSONObject("DATA").getString("LOGIN_STATUS"));
			// Presenting the customer id itself as the cookie value must not count as signed in.
			MockHttpServletResponse answer = mvc.perform(get("/shop/customerService/biz-service.htm").cookie(new Cookie(cookie.getName(), id))
					.param("method", "getToken")).andReturn().getResponse();
			assertEquals("0", JSONObject.fromObject(answer.getContentAsString()).getJSONObject("DATA").getString("LOGIN_STATUS"));
			// The server answers with a fresh cookie value instead of keeping the id.
			assertNotEquals(id, answer.getCookie(cookie.getName()).getValue());
			// The __RDPEC_TOKEN parameter behaves the same way: the session value signs in, the
			// customer id does not.
			assertEquals("1", json(get("/shop/customerService/biz-service.htm").param("method", "getToken").param("__RDPEC_TOKEN", cookie.getValue()))
					.getJSONObject("DATA").getString("LOGIN_STATUS"));
			assertEquals("0", json(get("/shop/customerService/biz-service.htm").param("method", "getToken").param("__RDPEC_TOKEN", id))
					.getJSONObject("DATA").getString("LOGIN_STATUS"));
			// a customer that the cache no longer holds
			ECCustomerBean.deleteCache(id + "_CUSTOMER");
			// The cookie is still replaced rather than accepted.
			assertNotEquals(id, mvc.perform(get("/shop/customerService/biz-service.htm").cookie(new Cookie(cookie.getName(), id))
					.param("method", "getToken")).andReturn().getResponse().getCookie(cookie.getName()).getValue());
		} finally {
			// Signs the customer out whatever the outcome, leaving the session clean for other
			// tests.
			SignIn.remove("c" + code);
		}
	}

	@Test
	public void qrImageDecodesToValueAndNetTestGivesFiller() throws Exception {
		// No site or cookie is needed; the image endpoint encodes the text given in qrValue.
		byte[] png = mvc.perform(get("/a/b/getQR-Image.htm").param("qrValue", "hello " + code)).andReturn().getResponse()
				.getContentAsByteArray();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		// The image is expected to be 300 by 300 pixels.
		assertEquals(300, image.getWidth());
		assertEquals(300, image.getHeight());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
		// PURE_BARCODE tells ZXing the image contains only the code, which fits a freshly
		// generated image.
		assertEquals("hello " + code, new MultiFormatReader().decode(bitmap, java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
		// net-Test answers len characters of filler, so 100 gives 100.
		assertEquals(100, mvc.perform(get("/shop/a/net-Test.htm").param("len", "100")).andReturn().getResponse().getContentAsString().length());
		// A len of 10 gives 64 characters, not 10.
		assertEquals(64, mvc.perform(get("/shop/a/net-Test.htm").param("len", "10")).andReturn().getResponse().getContentAsString().length());
	}

	@Test
	public void uploadedImageIsStoredShownAndDeleted() throws Exception {
		// The home page prints F: followed by the file URL for business id B<code>.
		makeSite("F:<@rfile id=\"B" + code + "\"/>");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 20 by 30 RGB image is the upload source.
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The upload asks for a 90 degree rotation and a cut to 10 by 8 under business id B<code>;
		// the answer gives fileId, savePath and serverFilePath.
		JSONObject uploaded = json(multipart("/a/ecUploadFile.htm").file(new MockMultipartFile("uploadFile", "up.png", "image/png", png.toByteArray()))
				.param("bizid", "B" + code).param("rotate", "90").param("cut", "1").param("width", "10").param("height", "8"));
		String fileId = uploaded.getString("fileId");
		// The stored file sits in savePath, named by the file id with a png extension.
		File saved = new File(uploaded.getString("savePath"), fileId + ".png");
		BufferedImage stored = ImageIO.read(saved);
		// The stored image has the requested 10 by 8 size, not the 20 by 30 of the source.
		assertEquals(10, stored.getWidth());
		assertEquals(8, stored.getHeight());
		// The file row keeps the original upload name together with the business id.
		assertEquals("up.png", jdbc.queryForObject("SELECT UPLOAD_NAME FROM R_COM_FILE_INFO WHERE FILE_ID=? AND BIZ_ID=?", String.class,
				fileId, "B" + code));
		String page = mvc.perform(get("/" + code + "/cms/home.htm").cookie(cookie)).andReturn().getResponse().getContentAsString();
		// The rendered URL ends with the file name and contains serverFilePath with everything up
		// to its last /files/ cut to one slash; a path ending in /files/ab/x.png leaves /ab/x.png.
		assertTrue(page, page.endsWith("/" + fileId + ".png") && page.contains(uploaded.getString("serverFilePath").replaceAll(".*/files/", "/")));

		// Deleting answers RESULT 1, then the row count drops to zero and the file is gone from
		// disk.
		assertEquals(1, json(post("/a/ecDeleteFile.htm").param("fileId", fileId)).getInt("RESULT"));
		assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM R_COM_FILE_INFO WHERE FILE_ID=?", Integer.class, fileId));
		assertTrue(!saved.exists());
	}

	@Test
	public void ftlServiceAnswersTheTemplatesJsonOrRefusesBadJson() throws Exception {
		makeSite("");
		// Template J outputs JSON with the site number and the request's n, while K outputs plain
		// text; the test addresses both as code plus the letter.
		template("J", "{\"web\":\"${WEB_NO}\",\"n\":${request.n}}");
		template("K", "not json");
		// method is empty here; ftl picks the template and n=7 is read inside it.
		JSONObject data = json(biz(code, "CMSFTLService", "").param("ftl", code + "J").param("n", "7")).getJSONObject("DATA");
		assertEquals("1", data.getString("RESULT"));
		assertEquals(code, data.getString("web"));
		// n comes back as a number because the template writes it without quotes.
		assertEquals(7, data.getInt("n"));
		// A template whose output is not JSON gives RESULT -1 inside DATA rather than failing the
		// whole call.
		assertEquals("-1", json(biz(code, "CMSFTLService", "").param("ftl", code + "K")).getJSONObject("DATA").getString("RESULT"));
	}

	@Test
	public void providerGivesNavigationSiteAndUnlinksFile() throws Exception {
		// Before makeSite, a WEB_ID that no site has still gives RESULT 1 for getRootNavigate.
		assertEquals("1", json(biz("shop", "CMSProviderService", "getRootNavigate").param("WEB_ID", "E" + code)).getJSONObject("DATA").getString("RESULT"));
		makeSite("");
		// Rows in both file tables, each with business id B<code>.
		fileRows("F" + code, "B" + code);
		JSONObject nav = json(biz(code, "CMSProviderService", "getNavigate").param("WEB_ID", "W" + code).param("NAV_ID", "N" + code));
		// Navigation N<code> is News, a child of H<code>.
		assertEquals("News", nav.getJSONObject("DATA").getString("NAV_NAME"));
		assertEquals("H" + code, nav.getJSONObject("DATA").getString("PARENT_ID"));
		JSONObject root = json(biz(code, "CMSProviderService", "getRootNavigate").param("WEB_ID", "W" + code)).getJSONObject("DATA");
		assertEquals("W" + code, root.getString("WEB_ID"));
		// The root has no parent; the test accepts an empty value or the text null.
		assertTrue(root.toString(), StringUtil.isEmpty(root.optString("PARENT_ID")) || "null".equals(root.optString("PARENT_ID")));
		JSONObject sync = json(biz(code, "CMSProviderService", "getSyncNavigate").param("WEB_ID", "W" + code)).getJSONObject("DATA");
		// The sync list for the site holds four entries.
		assertEquals(4, sync.getJSONArray("data").size());
		JSONObject web = json(biz(code, "CMSProviderService", "getWebInfo").param("WEB_ID", "W" + code)).getJSONObject("DATA");
		assertEquals(code, web.getString("WEB_NO"));
		// The answer itself is not checked; the effect is read back from the tables.
		json(biz(code, "CMSProviderService", "deleteFile").param("FILE_ID", "F" + code));
		// The rows stay but their BIZ_ID becomes empty, so the file is unlinked, not removed;
		// queryForObject would throw if a row were gone.
		assertEquals("", jdbc.queryForObject("SELECT BIZ_ID FROM R_COM_FILEUSE_INFO WHERE FILE_ID=?", String.class, "F" + code));
		assertEquals("", jdbc.queryForObject("SELECT BIZ_ID FROM R_COM_FILE_INFO WHERE FILE_ID=?", String.class, "F" + code));
		// the id is matched as given, a backslash too
		fileRows("F\\" + code, "B" + code);
		json(biz(code, "CMSProviderService", "deleteFile").param("FILE_ID", "F\\" + code));
		// Both rows with the backslash id are unlinked the same way.
		assertEquals("", jdbc.queryForObject("SELECT BIZ_ID FROM R_COM_FILEUSE_INFO WHERE FILE_ID=?", String.class, "F\\" + code));
		assertEquals("", jdbc.queryForObject("SELECT BIZ_ID FROM R_COM_FILE_INFO WHERE FILE_ID=?", String.class, "F\\" + code));
	}
}
