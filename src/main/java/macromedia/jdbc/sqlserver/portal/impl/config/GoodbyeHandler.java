/*
 * Answers a goodbye request with a fixed HTML page: handle ignores its parameters and returns
 * status 200 with the bye.html resource, loaded through the driver given at construction.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.IOException;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

public class GoodbyeHandler {

	private final BaseDriver driver;
	private final Caller caller;

	GoodbyeHandler(final BaseDriver driver, final Caller caller)
	{
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse handle(final Map<String, String> params) throws IOException
	{
		// The reply depends only on the driver, so every call, whatever params holds, yields the
		// same page.
		return new HttpResponse().status(200).contentType(MIME.HTML).resource(driver, "bye.html");
	}
}
