/*
 * Runs a single background thread that binds a UDP socket on the configured port and reads
 * datagrams until the socket fails. Each datagram is decoded as UTF-8 and trimmed; any text other
 * than update is only logged. onDestroy closes the socket, which makes the blocked receive throw
 * and so ends the loop.
 */
package net.rendavia.orpheodroid.ui.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

/**
 * Listens off the UI thread for orders on the SiteUDPServerListenPort port. The order "update"
 * restarts the loading screen with UPDATE set, as the power and alarm receivers do.
 */
public class UDPServerService extends Service {
	private static final String TAG = "UDPServerService";
	private DatagramSocket socket;
	private Thread listener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the existing thread; START_STICKY asks the system to
		// recreate the service after it is killed.
		if (listener == null) {
			listener = new Thread(new Runnable() {
				public void run() {
					listen();
				}
			});
			listener.start();
		}
		return START_STICKY;
	}

	private void listen() {
		try {
			socket = new DatagramSocket(getResources().getInteger(R.integer.SiteUDPServerListenPort));
			// Bytes beyond the 256-byte buffer are dropped, so only short orders arrive whole; the
			// buffer is reused for every packet.
			byte[] buffer = new byte[256];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String order = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
				Log.e(TAG, "order received " + order);
				if (order.equals("update")) {
					Intent intentStart = new Intent(this, SiteConfLoadingActivity.class);
					// NEW_TASK lets a service start an activity; CLEAR_TOP with SINGLE_TOP brings
					// an existing loading screen to the front instead of stacking another.
					intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intentStart.putExtra("UPDATE", true);
					startActivity(intentStart);
				}
			}
		} catch (Exception e) {
			// A port already in use or a socket closed by onDestroy both end here, and the thread
			// finishes.
			Log.e(TAG, "UDP server stopped " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		if (socket != null) {
			socket.close();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
