/*
 * Sends mMessage, UTF-8 encoded, as one datagram from a fresh unbound socket in doInBackground.
 * The result is true once send returns, and false on any exception, including a failed encoding or
 * socket creation.
 */
package net.rendavia.orpheodroid.ui.services;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one message as a single UDP datagram, off the UI thread.
 */
public class UDPClient extends AsyncTask<Void, Void, Boolean> {

	private String mMessage;
	private InetAddress mAddress;
	private int mPort;

	public UDPClient(String message, InetAddress address, int port) {
		mMessage = message;
		mAddress = address;
		mPort = port;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DatagramSocket socket = null;
		try {
			byte[] data = mMessage.getBytes("UTF-8");
			socket = new DatagramSocket();
			socket.send(new DatagramPacket(data, data.length, mAddress, mPort));
			Log.e("DEBUG", "UDPClient sent " + mMessage + " to " + mAddress + ":" + mPort);
			return true;
		} catch (Exception e) {
			Log.e("DEBUG", "UDPClient failed: " + e);
			return false;
		} finally {
			// The socket is closed whether the send succeeded or threw; it stays null only if
			// creating it failed.
			if (socket != null)
				socket.close();
		}
	}
}
