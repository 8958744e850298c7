/*
 * Replaces the Message-ID that MimeMessage generates with Util.getMD5String of the current time,
 * the user ID from setUserID (default -1) and a random number below 100000, followed by a fixed
 * domain.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.Util;

import java.util.Random;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class CustomMimeMessage extends MimeMessage {
	Long userid = -1L;

	public CustomMimeMessage(Session session) throws MessagingException {
		super(session);
	}

	public void setUserID(Long userid) {
		this.userid = userid;
	}

	@Override
	protected void updateMessageID() throws MessagingException {
		StringBuilder messageID = new StringBuilder();
		Random randomNum = new Random();
		messageID.append(System.currentTimeMillis()).append(userid).append(randomNum.nextInt(100000));
		setHeader("Message-ID", Util.getMD5String(messageID.toString()) + "@monitor.example");
	}

}
