// Stand-in for the portal API's OAuthHandlerAPI: the OAuth steps a driver with OAuth support answers.
package com.ddtek.portal.api;

import java.io.IOException;
import java.util.Map;

public interface OAuthHandlerAPI {
  ResponseAPI doOAuthRedirect(String path) throws IOException;

  /** @return the response, or null when the path is not a token request */
  ResponseAPI doOAuth2Token(String path) throws IOException;

  ResponseAPI doOAuth2Authorize(Map<String, String> params) throws IOException;
}
