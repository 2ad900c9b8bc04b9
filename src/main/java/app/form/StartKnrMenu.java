/*
 * Posts no050 and pw050 to StartKnrMnu.aspx, then makes several changes to how the response is
 * handled. An OK response with no Set-Cookie header is reported as NO_COOKIE. storeCookies
 * remembers the ASP.NET_SessionId cookie value. getResult adds that value under the key
 * "sessionId" when the result is an XmlParseException. The session ID shows up only if
 * storeCookies ran before getResult, and prepare() is called before every send.
 */
package app.form;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import pcall.network.BaseRequest;
import pcall.network.Result;
import app.xml.XmlParseException;

/*
 * メニュー開始要求。応答の Cookie から ASP.NET のセッションIDを取り出して結果に付加する
 */
public class StartKnrMenu extends FormRequest
{
	/**
	 * Stays null until storeCookies finds a cookie element with that name.
	 */
	private String sessionId = null;

	public StartKnrMenu( final Context context , final HttpClient httpClient 
			                                   , final String deviceId 
			                                   , final HashMap<String, String> params )
	{
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected BaseRequest.ErrorLevel checkResponse(HttpResponse res, boolean checkSessionCookie)
	{
		// Any non-OK level from the base check is returned unchanged; only an OK level can be
		// turned into NO_COOKIE.
		BaseRequest.ErrorLevel errorLevel = super.checkResponse(res, checkSessionCookie);
		
		if ( errorLevel == BaseRequest.ErrorLevel.OK )
		{
			final Header[] cookies = res.getHeaders("Set-Cookie");
			if ( cookies == null || cookies.length == 0 )
			{
				return (BaseRequest.ErrorLevel.NO_COOKIE);
			}
		}
		
		return (errorLevel);
	}

	/**
	 * セッションIDがあれば結果の値に追加して返す
	 */
	@Override
	public Result getResult()
	{
		final Result result = super.getResult();
		// A null or empty session ID is not added, and results of any other type are returned
		// unchanged.
		if ( !TextUtils.isEmpty(sessionId) && result instanceof XmlParseException )
		{
			((XmlParseException)result).getValues().put("sessionId", sessionId);
		}
		return (result);
	}

	@Override
	protected List<NameValuePair> getFormParams()
	{
		final List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));

		return (params);
	}

	@Override
	protected String getPagePath()
	{
		return ("/sFMCWeb/other/StartKnrMnu.aspx");
	}

	@Override
	public void storeCookies(HttpResponse res)
	{
		final Header[] cookies = res.getHeaders("Set-Cookie");
		// Every element of every Set-Cookie header is checked, so if more than one is named
		// ASP.NET_SessionId, the last one read is kept.
		if ( cookies != null && cookies.length > 0 )
		{
			final int count = cookies.length;
			for ( int i = 0; i < count; i ++ )
			{
				for ( HeaderElement element : cookies[i].getElements() )
				{
					if ( "ASP.NET_SessionId".equals(element.getName()) )
					{
						sessionId = element.getValue();
					}
					for ( NameValuePair parameter : element.getParameters() )
					{
					}
				}
			}
		}
	}

	@Override
	protected HttpResponse sendRequest(HttpRequestBase request)
	{
		// prepare() runs before the base class sends the request, on every call to this method.
		prepare();
		return super.sendRequest(request);
	}
}
