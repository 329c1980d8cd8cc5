/*
 * Acknowledges a request with the fixed JSON body {"success":true} and status 200; params, driver
 * and caller do not change the reply.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

public class SuccessHandler {
	private final BaseDriver driver;
	private final Caller caller;

	SuccessHandler(BaseDriver driver, Caller caller)
	{
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse handle(final Map<String, String> params)
	{
		return new HttpResponse().status(200).contentType(MIME.JSON).textBody("{\"success\":true}");
	}
}
