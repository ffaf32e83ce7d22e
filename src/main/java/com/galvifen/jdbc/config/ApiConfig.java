/*
 * Mutable settings bag for one API connection, filled through setters and read by the auth
 * strategies, SchemaGenerator and QueryExecutor. The auth strategies read the credentials and
 * headers, SchemaGenerator reads sample and schema, and QueryExecutor reads the URL-shaping,
 * key-renaming and transform options. Apart from the session key, every field starts null or false
 * until set.
 */
package com.galvifen.jdbc.config;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiConfig {
	private static final Logger log = LoggerFactory.getLogger(ApiConfig.class);

	/**
	 * When paramsExists and requireTail are both false, url is sent as the request target
	 * unchanged.
	 */
	private String name, url;
	/**
	 * Boxed and without a default; QueryExecutor.execute unboxes it whenever paramsExists is
	 * false, so it must be set before that call.
	 */
	private Boolean requireTail;
	/**
	 * specialCharsInKey holds JSON text whose "replace" and "regex" members QueryExecutor reads;
	 * null or empty turns key renaming off.
	 */
	private String specialCharsInKey, method, postBody;

	/**
	 * JwtAuthStrategy reads the token from the "Authorization" entry of headers.
	 */
	private Map<String, String> headers, queryParams;
	private List<String> params;
	private String dataPath, authType, tableName, persistentLocation;
	/**
	 * username and password are what BasicAuthStrategy encodes; sample is parsed as an int by
	 * SchemaGenerator.
	 */
	private String username, password, strategy, connectionTimeOut, connectionPropertyFilePath;
	/**
	 * Together with requireTail, decides whether QueryExecutor parses the query with SQLParser or
	 * uses url directly.
	 */
	private boolean paramsExists;
	/**
	 * Written in front of the encoded credentials by BasicAuthStrategy, separated by one space.
	 */
	private String basicAuthScheme;
	/**
	 * Each instance starts with its own random UUID, which the setter may replace.
	 */
	private String sessionKey = UUID.randomUUID().toString();
	/**
	 * Each key found in the request URL is replaced by its value, in the map's iteration order.
	 */
	private Map<String, String> characterMapping;

	private String preExecuteScript, preExecuteScriptPath;
	private List<String> libPaths;
	/**
	 * A non-blank schema must be JSON object text mapping column to type, and it makes
	 * SchemaGenerator ignore sample.
	 */
	private String sample, schema, script;

	/**
	 * Left null unless set; read only through getTransformResponse.
	 */
	private Boolean transformResponse;

	public ApiConfig() {
		super();
	}

	/**
	 * A null flag reads as false, so the Groovy transform in QueryExecutor runs only after an
	 * explicit true.
	 */
	public Boolean getTransformResponse() {
		return transformResponse == null ? false : transformResponse.booleanValue();
	}

	public void setTransformResponse(Boolean transformResponse) {
		this.transformResponse = transformResponse;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the raw Boolean, which may be null.
	 */
	public Boolean getRequireTail() {
		return requireTail;
	}

	public void setRequireTail(Boolean requireTail) {
		this.requireTail = requireTail;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPostBody() {
		return postBody;
	}

	public void setPostBody(String postBody) {
		this.postBody = postBody;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(Map<String, String> queryParams) {
		this.queryParams = queryParams;
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getPersistentLocation() {
		return persistentLocation;
	}

	public void setPersistentLocation(String persistentLocation) {
		this.persistentLocation = persistentLocation;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public String getConnectionPropertyFilePath() {
		return connectionPropertyFilePath;
	}

	public void setConnectionPropertyFilePath(String connectionPropertyFilePath) {
		this.connectionPropertyFilePath = connectionPropertyFilePath;
	}

	public boolean isParamsExists() {
		return paramsExists;
	}

	public void setParamsExists(boolean paramsExists) {
		this.paramsExists = paramsExists;
	}

	/**
	 * May be null, in which case the header starts with the text "null".
	 */
	public String getBasicAuthScheme() {
		return basicAuthScheme;
	}

	public void setBasicAuthScheme(String basicAuthScheme) {
		this.basicAuthScheme = basicAuthScheme;
	}

	/**
	 * Read-only use elsewhere is not required; replacing it changes the key for this config only.
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public Map<String, String> getCharacterMapping() {
		return characterMapping;
	}

	public void setCharacterMapping(Map<String, String> characterMapping) {
		this.characterMapping = characterMapping;
	}

	public String getPreExecuteScript() {
		return preExecuteScript;
	}

	public void setPreExecuteScript(final String preExecuteScript) {
		this.preExecuteScript = preExecuteScript;
	}

	public String getPreExecuteScriptPath() {
		return preExecuteScriptPath;
	}

	public void setPreExecuteScriptPath(String preExecuteScriptPath) {
		this.preExecuteScriptPath = preExecuteScriptPath;
	}


	public List<String> getLibPaths() {
		return libPaths;
	}

	public void setLibPaths(List<String> libPaths) {
		this.libPaths = libPaths;
	}

	/**
	 * Kept as text and parsed only when schema inference runs.
	 */
	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getSpecialCharsInKey() {
		return specialCharsInKey;
	}

	public void setSpecialCharsInKey(String specialCharsInKey) {
		this.specialCharsInKey = specialCharsInKey;
	}
	
	@Override
	public String toString() {
		return "ApiConfig [name=" + name + ", url=" + url + ", requireTail=" + requireTail + ", method=" + method
				+ ", postBody=" + postBody + ", headers=" + headers + ", queryParams=" + queryParams + ", params="
				+ params + ", dataPath=" + dataPath + ", authType=" + authType + ", tableName=" + tableName
				+ ", persistentLocation=" + persistentLocation + ", username=" + username + ", password=" + password
				+ ", strategy=" + strategy + ", connectionTimeOut=" + connectionTimeOut
				+ ", connectionPropertyFilePath=" + connectionPropertyFilePath + ", paramsExists=" + paramsExists
				+ ", basicAuthScheme=" + basicAuthScheme + ", sessionKey=" + sessionKey + ", characterMapping="
				+ characterMapping + ", preExecuteScript=" + preExecuteScript + ", preExecuteScriptPath="
				+ preExecuteScriptPath + ", libPaths=" + libPaths + ", sample=" + sample + ", schema=" + schema
				+ ", script=" + script + "]";
	}

}
