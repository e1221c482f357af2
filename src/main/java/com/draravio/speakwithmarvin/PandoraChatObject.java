/*
 * Holds the three values read from a bot reply: a status code, where HttpPandoraAsyncTask treats
 * only "0" as success, the reply message, and the client id.
 */
package com.draravio.speakwithmarvin;

public class PandoraChatObject
{
	private String m_statusCode;
	private String m_message;
	private String m_clientId;

	public String getStatusCode()
	{
		return m_statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		m_statusCode = statusCode;
	}

	public String getMessage()
	{
		return m_message;
	}

	public void setMessage(String message)
	{
		m_message = message;
	}

	public String getClientId()
	{
		return m_clientId;
	}

	public void setClientId(String clientId)
	{
		m_clientId = clientId;
	}
}
