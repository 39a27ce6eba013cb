/*
 * main hands the session to JUnit, so that EphoneTestRunner sets up Robolectric before
 * Session.run. The boot choice travels as a system property because the runner, not main, creates
 * Session. run seeds contacts, starts the app, then reads lines: blank and # lines are skipped,
 * quit stops, and any other line goes to command, followed by the screen.
 */
package com.obdefen.ephone;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: runs the app under Robolectric from its launcher intent (or from the device's boot, with the
 * argument boot) and reads commands, one a line, from standard input, printing the front screen after each.
 */
public class Start {

	public static void main(String[] args) {
		// Only a first argument of exactly boot selects the boot path; any other argument, or
		// none, launches normally.
		System.setProperty("ephone.boot", String.valueOf(args.length > 0 && "boot".equals(args[0])));
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(EphoneTestRunner.class)
	public static class Session {

		@Test
		public void run() throws Exception {
			Host.standIns();
			// The ephone.seed property must name a readable file; without it the session fails
			// before the app starts.
			try (java.io.InputStream seed = new java.io.FileInputStream(System.getProperty("ephone.seed"))) {
				contacts.ContactsStandIn.seed(Host.app(), seed);
			}
			if (Boolean.getBoolean("ephone.boot"))
				Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			else
				Host.launch();
			System.out.println(Host.screen());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				// Splits into at most three words, so the text of a type command keeps its spaces:
				// type entry hello world gives w[2] = hello world.
				String[] w = line.split("\\s+", 3);
				if ("quit".equals(w[0]))
					break;
				try {
					command(w, line);
				} catch (RuntimeException e) {
					System.out.println("! " + e);
					e.printStackTrace();
				}
				if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
					System.out.println("== the app's process ended");
					break;
				}
				System.out.println(Host.screen());
			}
		}

		private static void command(String[] w, String line) throws Exception {
			switch (w[0]) {
			case "click": Host.click(w[1]); break;
			case "longpress": Host.longPress(w[1]); break;
			case "type": Host.type(w[1], w.length > 2 ? w[2] : ""); break;
			case "item": Host.item(w[1], Integer.parseInt(w[2])); break;
			case "longitem": Host.longItem(w[1], Integer.parseInt(w[2])); break;
			// tab, dialog, farend and contact take the rest of the line after the command word and
			// its space, so labels with spaces survive; a bare tab throws and is reported.
			case "tab": Host.tab(line.substring(4).trim()); break;
			case "back": Host.back(); break;
			case "dialog": Host.dialogButton(line.substring(7).trim()); break;
			case "dialogitem": Host.dialogItem(Integer.parseInt(w[1])); break;
			case "broadcast": Host.broadcast(new Intent(w[1])); break;
			case "home": Host.home(); break;
			case "return": Host.returnToApp(); break;
			case "wait": Host.waitFor(Long.parseLong(w[1])); break;
			case "farend": farEnd(line.substring(7).trim()); break;
			case "open": Host.open(w[1]); break;
			case "network": Host.network(w[1]); break;
			case "contact": contact(line.substring(8).trim()); break;
			case "show": Host.drive(); break;
			default: System.out.println("! commands: click ID, longpress ID, type ID TEXT, item ID N, longitem ID N, "
					+ "tab LABEL, back, dialog BUTTON, dialogitem N, broadcast ACTION, home, return, wait MS, "
					+ "farend MESSAGE, open ACTIVITY, network wifi|mobile|none, contact NAME;PHONE;EMAIL, show, quit");
			}
		}
	}

	/** Adds a contact to the phone's contacts, or changes the one of that name, as the phone's contacts app does. */
	private static void contact(String fields) {
		// Appending ;; guarantees three fields: name;5 becomes name;5;; and splits with limit -1
		// into name, 5, and two empty strings.
		String[] f = (fields + ";;").split(";", -1);
		contacts.ContactsStandIn.put(Host.app(), f[0].trim(), f[1].trim(), f[2].trim());
		Host.waitFor(700);
	}

	/** Sends a one-line message to the engine stand-in's far end, as a network peer does. */
	public static void farEnd(String message) throws Exception {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Sends one datagram to the loopback port given by asip.port, or to 5070 when that
			// property is unset.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
					Integer.getInteger("asip.port", 5070)));
		}
		Host.waitFor(700);
	}
}
