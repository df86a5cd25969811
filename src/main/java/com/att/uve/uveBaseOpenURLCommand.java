package com.att.uve;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class uveBaseOpenURLCommand extends uveBaseCommand {
    private String url;

	/**
	 * "&amp;" is first reduced to "&" so it is not encoded as "%26amp%3B". For example,
	 * "a=1&amp;b=2" becomes "a%3D1%26b%3D2". If encoding fails, the result is null.
	 */
	private static String encodeUrl(String sUrl)
	{
		Pattern pattern;
		Matcher matcher;
		String sUnescapeUrl;
			// &amp; --> &
		pattern = Pattern.compile("&amp;");
		matcher = pattern.matcher(sUrl);
		sUnescapeUrl = matcher.replaceAll("&");
		
		// & --> %26	, = --> %3D
		String sFinalURL=null;
		try
		{
			sFinalURL = URLEncoder.encode(sUnescapeUrl,"UTF-8");
		}catch(UnsupportedEncodingException e)
		{
			UveLog.logErrorWithTrace("uveBaseOpenURLCommand", "Error encoding URL for Open Command: ", e);
		}
		return sFinalURL;
	}

	/**
	 * This constructor always passes the URL through restrictUrl and keeps the default metric
	 * name.
	 */
	public uveBaseOpenURLCommand(String url) {
		super();
		if (url==null || url.length() == 0) {
			throw new IllegalArgumentException("url cannot be null or empty");
		}
		
		setUrl(url, true);
		commands.add(new CommandArgs("open", "url=" + this.url));
	}

	/**
	 * Initialize an "open" command.
	 * 
	 * @param url the URL to open.
	 * @param restrictUrl pass the URL through IpAddrAndPortHelper.restrictUrl before encoding it.
	 */
	protected uveBaseOpenURLCommand(String url, boolean restrictUrl) {
		super();
		// If url is null, this.url stays null and the argument reads "url=null".
		this.metricName =  Metrics.Metric.openurl;

		setUrl(url,restrictUrl);
		commands.add(new CommandArgs("open", "url="+this.url));
	}
	

	protected uveBaseOpenURLCommand(uveBaseOpenURLCommand src) {
		super(src);
		this.url = src.url;
	}

	private void setUrl(String url, boolean restrictUrl){
		if(url!=null){
			if(restrictUrl){
				url = IpAddrAndPortHelper.restrictUrl(url);
				this.url = encodeUrl(url);
			}
			else {
				this.url = encodeUrl(url);
			}
		}
	}
	
	protected String getUrl(){
		return this.url;
	}
}
