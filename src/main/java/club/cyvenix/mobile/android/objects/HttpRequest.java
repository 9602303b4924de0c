/*
 * Holds an HTTP method, which starts as NONE, plus header and parameter key/value pairs in two
 * Properties maps; of these, only the parameters can be read back, through getParams.
 */
package club.cyvenix.mobile.android.objects;

import java.util.Properties;

public class HttpRequest {

	public enum Method {
		NONE, GET, POST
	};

	private Method method = Method.NONE;
	private Properties headers = null;
	private Properties params = null;

	public HttpRequest() {
		headers = new Properties();
		params = new Properties();
	}

	public Properties getParams() {
		return params;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}
}
