package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

/**
 * Sends the reports of the MBeans as mail, through the SMTP host of the "wt.mail.mailhost"
 * setting ("host" or "host:port"), from "wt.mail.from". Recipients are addresses separated by
 * commas and/or whitespace, or the name of an e-mail list: the setting "wt.jmx.emailList.<name>"
 * holds the addresses of the list.
 */
public final class Emailer
{
	private static final Logger logger = LogR.getLogger(Emailer.class.getName());
	private static final String LIST_PREFIX = "wt.jmx.emailList.";

	/** A text to send, with its MIME type. */
	public static class SimpleTextProvider
	{
		private final String text;
		private final String mimeType;

		public SimpleTextProvider(String text)
		{
			this(text, "text/plain; charset=UTF-8");
		}

		public SimpleTextProvider(String text, String mimeType)
		{
			this.text = text;
			this.mimeType = mimeType;
		}

		public String getText()
		{
			return text;
		}

		public String getMimeType()
		{
			return mimeType;
		}
	}

	private final Object source;
	private final String mailHost;
	private final String from;

	private Emailer(Object source, String mailHost, String from)
	{
		this.source = source;
		this.mailHost = mailHost;
		this.from = from;
	}

	/**
	 * The emailer for the MBean source (may be null). Without a mail host setting it is null, or
	 * an IllegalStateException when required is true.
	 */
	public static Emailer getInstance(Object source, boolean required)
	{
		Properties props = MBeanUtilities.getProperties();
		// A blank setting counts as no mail host.
		String host = MBeanUtilities.cleanupString(props.getProperty("wt.mail.mailhost"), null);
		if (host == null)
		{
			if (required)
				throw new IllegalStateException("No mail host is configured (wt.mail.mailhost)");
			return null;
		}
		// The default sender is used when "wt.mail.from" is unset.
		return new Emailer(source, host, props.getProperty("wt.mail.from", "wcadmin@localhost"));
	}

	/** The addresses of the named e-mail list, or null when there is no such list. */
	public String[] getEmailAddressesForList(String listName)
	{
		String addresses = MBeanUtilities.getProperties().getProperty(LIST_PREFIX + listName);
		return (addresses == null) ? null : split(addresses);
	}

	/** Sends the content to the recipients: addresses, or else the name of an e-mail list. */
	public void sendEmailToAddressesOrList(String recipients, String subject, SimpleTextProvider content)
	{
		String trimmed = MBeanUtilities.cleanupString(recipients, "");
		// Text without '@' is taken as a list name. For an unknown list, the text itself is used
		// as the recipients. Blank recipients end in IllegalArgumentException in send.
		String[] list = (trimmed.indexOf('@') < 0) ? getEmailAddressesForList(trimmed) : null;
		send((list != null) ? list : split(trimmed), subject, content);
	}

	/** Sends the content to the addresses, separated by commas and/or whitespace. */
	public void sendEmail(String addresses, String subject, SimpleTextProvider content)
	{
		send(split(MBeanUtilities.cleanupString(addresses, "")), subject, content);
	}

	private void send(String[] addresses, String subject, SimpleTextProvider content)
	{
		// Reached with blank input, since split gives an empty array for it.
		if (addresses.length == 0)
			throw new IllegalArgumentException("No e-mail recipient given");
		Properties mailProps = new Properties();
		// The last colon separates the port, so "mail:2525" gives host "mail" and port "2525".
		// colon > 0 keeps a leading colon from counting as a port separator.
		int colon = mailHost.lastIndexOf(':');
		mailProps.put("mail.smtp.host", (colon > 0) ? mailHost.substring(0, colon) : mailHost);
		if (colon > 0)
			mailProps.put("mail.smtp.port", mailHost.substring(colon + 1));
		// 10-second connect and read timeouts, so an unreachable host fails the call instead of
		// holding it.
		mailProps.put("mail.smtp.connectiontimeout", "10000");
		mailProps.put("mail.smtp.timeout", "10000");
		try
		{
			List<InternetAddress> to = new ArrayList<InternetAddress>();
			for (String address : addresses)
				to.add(new InternetAddress(address));
			MimeMessage message = new MimeMessage(Session.getInstance(mailProps));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			message.setContent(content.getText(), content.getMimeType());
			Transport.send(message);
			logger.info("Sent \"" + subject + "\" of " + source + " to " + to);
		}
		catch (MessagingException e)
		{
			// Unchecked, with the host and the cause's message, so a JMX caller sees why sending
			// failed.
			throw new IllegalStateException("Could not send \"" + subject + "\" through " + mailHost + ": " + e.getMessage(), e);
		}
	}

	private static String[] split(String addresses)
	{
		String trimmed = addresses.trim();
		// Trimming first keeps split from giving an empty first element. " a@x, b@y  c@z " gives
		// three addresses.
		return (trimmed.length() == 0) ? new String[0] : trimmed.split("[,\\s]+");
	}
}
