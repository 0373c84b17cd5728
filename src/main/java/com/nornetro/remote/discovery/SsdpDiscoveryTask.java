/*
 * Looks for a receiver on the local network with SSDP. On a background thread it multicasts two
 * M-SEARCH requests and then reads replies until the timeout runs out. A reply containing
 * RemoteControlReceiver.xml ends the search at once and sets found. Replies naming either of the
 * two other description files are kept as a fallback, with later ones replacing earlier ones. The
 * result is the chosen sender address, or null when nothing matches or an I/O error occurs.
 */
package com.nornetro.remote.discovery;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SsdpDiscoveryTask extends AsyncTask<Integer, Void, InetAddress>
{
	// discovery params
	public static final InetAddress multicastAddress;
	/**
	 * Replaced by the first argument passed to doInBackground.
	 */
	private int timeoutMillis = 10000;

	// search request template (ST and MX are filled in per request)
	private static final String searchTemplate;

	protected boolean found = false;

	static
	{
		// 239.255.255.250:1900
		try
		{
			// The ssdp.address system property can override the group address; an unresolvable
			// value makes class initialization fail.
			multicastAddress = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
		}
		catch (UnknownHostException e)
		{
			throw new RuntimeException(e);
		}

		searchTemplate = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: 239.255.255.250:1900\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "USER-AGENT: " + System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.1 Remote Gestures\r\n"
				+ "ST: %s\r\n"
				+ "MX: %d\r\n"
				+ "\r\n";

	}

	private InetAddress discoverDevice()
	{
		MulticastSocket s = null;
		try
		{
			s = new MulticastSocket();

			s.setReuseAddress(true);
			// The group is joined only when the resolved address is really a multicast address.
			if (multicastAddress.isMulticastAddress()) s.joinGroup(multicastAddress);

			// device search SSDP packet
			byte[] data = String.format(searchTemplate, "urn:samsung.com:device:RemoteControlReceiver:1", 3).getBytes("UTF-8");
			s.send(new DatagramPacket(data, data.length, multicastAddress, 1900));

			// media renderer search SSDP packet
			data = String.format(searchTemplate, "urn:schemas-upnp-org:device:MediaRenderer:1", 3).getBytes("UTF-8");
			s.send(new DatagramPacket(data, data.length, multicastAddress, 1900));

			// wait for a response
			byte[] buf = new byte[8192];
			DatagramPacket recv = new DatagramPacket(buf, buf.length);
			long startTime = SystemClock.uptimeMillis();
			InetAddress candidateAddress = null;
			while (SystemClock.uptimeMillis() - startTime < timeoutMillis)
			{
				try
				{
					// The remaining budget is recomputed on each pass; for example, 10000 ms with
					// 2500 elapsed gives 7500 ms for the next receive.
					int remTime = (int) (timeoutMillis - (SystemClock.uptimeMillis() - startTime));
					if (remTime < 0)
					{
						break;
					}
					s.setSoTimeout(remTime);
					s.receive(recv);
					String recvStr = new String(recv.getData(), 0, recv.getLength());
					if (recvStr.contains("RemoteControlReceiver.xml"))
					{
						candidateAddress = recv.getAddress();
						found = true;
						break;
					}
					else if (recvStr.contains("PersonalMessageReceiver.xml") || recvStr.contains("SamsungMRDesc.xml"))
					{
						// this is a different samsung tv - but we can communicate
						// with it, so remember it and see if we can find another
						candidateAddress = recv.getAddress();
					}

					// reinit the receive buffer
					buf = new byte[8192];
					// A fresh packet restores the full 8192-byte capacity, since a received
					// packet's length shrinks to the last datagram's size.
					recv = new DatagramPacket(buf, buf.length);
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			s.close();
			return candidateAddress;
		}
		catch (IOException e)
		{
			// Any I/O failure closes the socket and yields null, leaving found false.
			if (s != null) s.close();
			return null;
		}
	}

	@Override
	public InetAddress doInBackground(Integer[] params)
	{
		// A first Integer parameter replaces the 10000 ms default.
		if (params.length > 0)
			timeoutMillis = params[0];

		// Reset on each run so a match from an earlier run does not carry over.
		found = false;
		return discoverDevice();
	}

}
