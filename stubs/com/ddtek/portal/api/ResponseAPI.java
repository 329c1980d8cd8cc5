// Stand-in for the portal API's ResponseAPI: the driver-neutral type of a portal response.
package com.ddtek.portal.api;

public interface ResponseAPI {
}
