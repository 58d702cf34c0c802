/*
 * Runs an interactive console tool that maintains the Push Initiators the PPG accepts. Each
 * initiator is stored in a FastCache table keyed by its name bytes, and each also has a
 * performance ServiceConfig. main opens the cache and a stdin reader into static fields, then
 * loops forever: processCommand prints the menu, reads a command name and invokes the static
 * method of that name by reflection. Commands read input through getUserInput and reach storage
 * only through the db* helpers, which change the performance config first and the cache entry
 * second. Most failures go through error, which prints a message and throws to abandon the current
 * command and return to the menu.
 */
package com.caltarex.ppg.mgmt.scripting;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

// Implementation of the User Interface

public class PushManager {

	/**
	 * Class object searched by processCommand for the method named by a command; set once in main.
	 */
	private static Class myClass;
	/**
	 * Single stdin reader shared by every prompt; created in main before the first command runs.
	 */
	private static BufferedReader reader;
	/**
	 * Cache handle used by every db* helper and by updateInitiator's restore; set in main, which
	 * exits if it cannot be opened.
	 */
	private static FastCache handle;
	/**
	 * Stat interval passed to every ServiceConfig this class creates: per-initiator configs, the
	 * anonymous PI config and the overall PPG config.
	 */
	static final int DEFAULT_PERF_STAT_INTERVAL = 30;

	// Entry point to the Push Initiator management utility

	public static void main(String[] args) {
		try {
			// The handle is opened before the loop, so no command can run against an unset cache.
			handle = new FastCache();
		} catch (Exception e) {
			System.out.println("Unable to get fastcache handle (" + e + ")");
			System.exit(1);
		}
		reader = new BufferedReader(new InputStreamReader(System.in));
		myClass = (new PushManager()).getClass();

		for (;;) {
			try {
				processCommand();
			} catch (Exception e) {
				// The check is on the exact class, so the plain Exception from error() is not
				// printed twice, while subclasses such as a FastCacheException or a
				// NullPointerException thrown inside a command are shown. A plain Exception raised
				// by processCommand itself is not wrapped and prints nothing more here.
				if (e instanceof InvocationTargetException
						&& e.getCause().getClass() != Exception.class)
					System.out.println("Command failure - " + e.getCause());
			}
		}
	}

	// Supported commands, with their associated help string

	private static final String cmds[] = { "listInitiators", "addInitiator",
			"updateInitiator", "removeInitiator", "exit" };

	/**
	 * Parallel to cmds: entry i is the help text for cmds[i], so both arrays must stay the same
	 * length and order for showList.
	 */
	private static final String cmdHelp[] = {
			"Display a list of all known Push Initiator",
			"Add a new Push Initiator", "Update an existing Push Initiator",
			"Remove an existing Push Initiator", "Exit this tool" };

	// Read the user input and execute the associated command

	private static void processCommand() throws Exception {
		// A null argument array makes invoke call the method with no arguments, matching the
		// no-parameter lookup below.
		Object args[] = null;

		System.out.println("\nAvailable commands:");
		showList(cmds, cmdHelp);

		String name = getUserInput("Command");
		// An empty line is rejected before the lookup; error() prints the message, and its
		// exception ends this round silently.
		if (name.equals("")) {
			error("Command code is mandatory");
		}
		Method theMethod = null;
		// Only names listed in cmds are looked up. For example, typing "dbGetInitiator" leaves
		// theMethod null, so helper methods cannot be reached from the prompt.
		for (int i = 0; i < cmds.length; i++) {
			if (name.equals(cmds[i])) {
				try {
					// A null parameter-type array selects the no-argument overload, so each entry
					// in cmds must name a no-parameter static method of this class.
					theMethod = myClass.getDeclaredMethod(name, null);
				} catch (Exception e) {
					error("Method retrieval error");
				}
				break;
			}
		}

		if (theMethod == null) {
			error("Unknown command");
		}

		try {
			System.out.println();
			// Commands run with no arguments. An exception thrown inside a command, including
			// by error(), arrives wrapped in InvocationTargetException, is not caught here,
			// and is shown by the loop in main unless error() has printed it.
			theMethod.invoke(null, args);
			System.out.println();
		} catch (IllegalAccessException e) {
			// Reflection problems are reported as one generic error; InvocationTargetException is
			// not caught here and goes to main.
			error("Method invocation error");
		} catch (IllegalArgumentException e) {
			error("Method invocation error");
		} catch (NullPointerException e) {
			error("Method invocation error");
		} catch (ExceptionInInitializerError e) {
			error("Method invocation error");
		}
	}

	// List all known push-initiators

	private static void listInitiators() throws Exception {
		// The list comes back empty when the cache has no initiator table, which this method turns
		// into an error. updateInitiator and removeInitiator therefore abort instead of prompting
		// forever when nothing is defined.
		Vector list = dbGetInitiatorList();
		if (list.size() == 0) {
			error("No Push Initiator currently defined");
		}
		System.out.println("Push Initiator list:");
		for (int i = 0; i < list.size(); i++) {
			Initiator initiator = (Initiator) list.elementAt(i);
			viewInitiator(initiator);
		}
	}

	// Display an existing push-initiator

	private static void viewInitiator(Initiator initiator) {
		// Prints one line per initiator, with both flags shown as yes/no.
		System.out.println("  '" + initiator.getName() + "':" + " Account="
				+ initiator.getAccount() + ", " + " Password="
				+ initiator.getPassword() + ", " + " Address="
				+ initiator.getAddress() + ", " + " Throughput="
				+ initiator.getLimit() + ", " + " Authenticated="
				+ (initiator.getAuthenticated() ? "yes" : "no") + ", "
				+ " Enabled=" + (initiator.isEnabled() ? "yes" : "no"));
	}

	// Add a new push-initiator.

	private static void addInitiator() throws Exception {
		Initiator initiator;
		String name;

		// Initiator name

		System.out
				.println("The Push Proxy Gateway (PPG) only accepts Push Requests from known Push");
		System.out
				.println("Initiators. This selection lets you define the information needed by the");
		System.out
				.println("PPG to validate access from a specific Push Initiator.");
		System.out.println("");
		System.out
				.println("First, you need to provide a name for your new Push Initiator. This name");
		System.out
				.println("only has local significance and must be unique amongst all declared ");
		System.out.println("Push Initiators.");

		// Repeats until the name is non-empty and the lookup returns null, so a new name never
		// overwrites an existing entry.
		for (;;) {
			name = getUserInput("Push Initiator name");
			if (name.length() == 0) {
				System.out.println("   Push Initiator name cannot be empty");
				continue;
			}

			Initiator otherInitiator = dbGetInitiator(name);
			if (otherInitiator == null) {
				break;
			}
			System.out
					.println("   A Push Initiator with this name already exists");
		}

		initiator = new Initiator(name);

		// Account name and password

		System.out
				.println("If you choose to validate PI by account/passwd method, the account name is mandatory for you");
		System.out.println("or the authentication will always fail.");
		System.out.println("");
		System.out.println("Account name is in the format of string");
		initiator.setAccount(getUserInput("Account Name"));

		// A password is asked for, and must be non-empty, only when an account was entered; with
		// an empty account the password is left as the new Initiator holds it.
		if (initiator.getAccount().length() != 0) {
			System.out.println("Now set the password for this account.");
			System.out.println("");
			System.out.println("Password is in the format of string");

			while (true) {
				initiator.setPassword(getUserInput("Password"));
				if (initiator.getPassword().length() == 0) {
					System.out.println("   Password cannot be empty");
					continue;
				}
				break;
			}
		}

		// Initiator address

		System.out
				.println("Now, you need to provide the Push Initiator address, i.e.: the address from");
		System.out
				.println("which Push Requests will be received by the PPG. Depending on the Push");
		System.out
				.println("Initiator, this address may be received as an IP address or a fully ");
		System.out.println("qualified domain name.");
		System.out.println("");
		System.out
				.println("The PPG will only accept Push requests from this initiator if its address");
		System.out.println("matches the address you specify here.");

		for (;;) {
			initiator.setAddress(getUserInput("Push Initiator address"));
			if (initiator.getAddress().length() == 0) {
				System.out.println("   Push Initiator address cannot be empty");
				continue;
			}
			try {
				// Resolution is used only as validation and its result is discarded. A literal IP
				// passes directly, while a host name needs a successful lookup.
				InetAddress.getByName(initiator.getAddress());
			} catch (Exception e) {
				System.out
						.println("   Push Initiator address is not a valid IP address or host name");
				continue;
			}
			break;
		}

		// Throughput for this initiator

		System.out
				.println("Define the maximum throughput you want to assign to this Push Initiator.");
		System.out
				.println("This is the maximum number of Push transactions per second the PPG will");
		System.out.println("accept from this Push Initiator.");
		System.out.println("");
		System.out
				.println("Specify a maximum throughput of 0 to suppress all throughput limitations");
		System.out.println("for this Push Initiator.");

		for (;;) {

			String str = getUserInput("Maximum transactions per second");
			try {
				// Parsing failure (for example "ten" or an empty line) re-prompts. A negative
				// value such as -5 is stored first and then rejected by the check below, so the
				// loop only exits with a limit of 0 or more.
				int value = Integer.parseInt(str);
				initiator.setLimit(value);
			} catch (Exception e) {
				System.out.println("   Maximum throughput is not numeric");
				continue;
			}
			if (initiator.getLimit() < 0) {
				System.out.println("   Maximum throughput cannot be negative");
				continue;
			}
			break;
		}

		// Authenticated flag

		System.out
				.println("Specify if this Push Initiator needs to be authenticated or not. Only");
		System.out
				.println("Push Requests coming from the Push Initiator through HTTPS will be");
		System.out
				.println("accepted if this Push Initiator is authenticated. Otherwise, both HTTP");
		System.out.println("and HTTPS requests are accepted.");

		// Only yes or no, in any case, ends the loop; anything else, including an empty line,
		// prompts again.
		for (;;) {

			String str = getUserInput("Authenticated flag (yes/no)");
			if (str.equalsIgnoreCase("yes")) {
				initiator.setAuthenticated(true);
				break;
			}
			if (str.equalsIgnoreCase("no")) {
				initiator.setAuthenticated(false);
				break;
			}
			System.out.println("   Authenticated flag must be yes or no");
		}

		// Enabled flag

		System.out
				.println("Specify if this Push Initiator is enabled or not. The PPG only accepts");
		System.out.println("requests from an enable Push Initiator.");

		for (;;) {

			String str = getUserInput("Enabled flag (yes/no)");
			if (str.equalsIgnoreCase("yes")) {
				initiator.setEnabled(true);
				break;
			}
			if (str.equalsIgnoreCase("no")) {
				initiator.setEnabled(false);
				break;
			}
			System.out.println("   Enabled flag must be yes or no");
		}

		// Push Initiator creation

		dbCreateInitiator(initiator);
		System.out
				.println("Push Initiator '" + initiator.getName()
						+ "' has been created");
	}

	// Update an existing initiator

	private static void updateInitiator() throws Exception {
		String str;
		Initiator initiator;
		String name;

		System.out
				.println("This selection lets you modify an existing Push Initiator. You will first");
		System.out
				.println("be asked for the name of the Push Initiator to update. Then, you will be");
		System.out
				.println("prompted for the updated values of each element defining this Push Initiator.");
		System.out.println("");
		System.out
				.println("The current value of this element is always displayed when prompted for it,");
		System.out
				.println("and entering an empty field leaves this current value unchanged.");
		System.out.println("");

		for (;;) {

			// Get the name of the push-initiator to update

			str = null;
			initiator = null;
			// The list is shown again on each retry. If it is empty, listInitiators throws and the
			// whole update is abandoned.
			listInitiators();
			name = getUserInput("Name of the Push Initiator to update");
			initiator = dbGetInitiator(name);
			if (initiator == null) {
				System.out.println("   Unknown Push Initiator");
				continue;
			}
			break;
		}
		// Kept to store the initiator back should its re-create below fail
		byte[] stored = initiator.toByteArray();

		// Prompt for each value, showing the current one

		// Account name and password

		str = getUserInput("Push Initiator account name ("
				+ initiator.getAccount() + ")");
		// In every prompt below, an empty line keeps the current value, so an account cannot be
		// cleared from here. The password prompt depends on the account after this step.
		if (str.length() != 0) {
			initiator.setAccount(str);
		}

		if (initiator.getAccount().length() != 0) {

			str = getUserInput("Push Initiator password ("
					+ initiator.getPassword() + ")");
			if (str.length() != 0) {
				initiator.setPassword(str);
			}
		}

		// Initiator address

		for (;;) {
			str = getUserInput("Push Initiator address ("
					+ initiator.getAddress() + ")");
			// Unlike addInitiator, an empty line here means keep the current address, and a new
			// address is stored only after it resolves.
			if (str.length() == 0) {
				break;
			}
			try {
				InetAddress.getByName(str);
			} catch (Exception e) {
				System.out
						.println("   Push Initiator address is not a valid IP address or host name");
				continue;
			}
			initiator.setAddress(str);
			break;
		}

		// Throughput for this initiator

		for (;;) {
			str = getUserInput("Maximum transactions per second ("
					+ initiator.getLimit() + ")");
			if (str.length() == 0) {
				break;
			}
			int value;
			try {
				// The value is parsed into a local and set only when it is 0 or more. A negative
				// entry therefore leaves the old limit in place until a valid value or an empty
				// line is given.
				value = Integer.parseInt(str);
			} catch (Exception e) {
				System.out.println("   Maximum throughput is not numeric");
				continue;
			}
			if (value < 0) {
				System.out.println("   Maximum throughput cannot be negative");
			} else {
				initiator.setLimit(value);
				break;
			}
		}

		// Authenticated flag

		for (;;) {
			boolean auth;

			str = getUserInput("Authenticated flag ("
					+ (initiator.getAuthenticated() ? "yes" : "no") + ")");
			if (str.length() == 0) {
				break;
			}
			if (str.equalsIgnoreCase("yes")) {
				auth = true;
			} else if (str.equalsIgnoreCase("no")) {
				auth = false;
			} else {
				System.out.println("   Authenticated flag must be yes or no");
				continue;
			}
			initiator.setAuthenticated(auth);
			break;
		}

		// Enabled flag

		for (;;) {
			boolean enable;

			str = getUserInput("Enabled flag ("
					+ (initiator.getEnabled() ? "yes" : "no") + ")");
			if (str.length() == 0) {
				break;
			}
			if (str.equalsIgnoreCase("yes")) {
				enable = true;
			} else if (str.equalsIgnoreCase("no")) {
				enable = false;
			} else {
				System.out.println("   Enabled flag must be yes or no");
				continue;
			}
			initiator.setEnabled(enable);
			break;
		}

		// Replace the stored initiator with the updated one

		dbRemoveInitiator(name);
		try {
			dbCreateInitiator(initiator);
		} catch (Exception e) {
			// The update failed: the initiator is stored again as it was
			handle.put(Constants.DB_PUSH_INITIATOR_ID, name.getBytes(), stored, null);
			// Rethrowing keeps the command's failure visible to main after the cache entry has
			// been put back.
			throw e;
		}
		System.out
				.println("Push Initiator '" + name + "' has been updated");
	}

	// Remove a push-initiator from the database

	private static void removeInitiator() throws Exception {
		String str;
		String name;

		System.out
				.println("This selection lets you remove a Push Initiator from the list of Push");
		System.out
				.println("Initiators from which the PPG accepts requests. Please note that, if");
		System.out
				.println("you only want to temporarily disable a Push Initiator, you should instead");
		System.out.println("update it to set its Enabled flag to no, thus allowing this Push");
		System.out
				.println("Initiator to be back-enabled later on.");
		System.out.println("");

		for (;;) {

			// Get the name of the push-initiator to remove

			str = null;
			// Same loop shape as updateInitiator: an unknown name re-prompts, and an empty list
			// aborts the command.
			listInitiators();
			name = getUserInput("Name of the Push Initiator to remove");
			Initiator initiator = dbGetInitiator(name);
			if (initiator == null) {
				System.out.println("   Unknown Push Initiator");
				continue;
			}
			break;
		}

		// Initiator removal

		dbRemoveInitiator(name);
		System.out
				.println("Push Initiator '" + name + "' has been removed");
	}

	// Assign ASB performance stat ids to PPG anonymous PI.
	private static void updatePushPerf() {
		try {
			ServiceConfigClient client = ServiceConfigClient.instance();
			client.init();
			ArrayList all = client.getAll();
			// A null result from getAll is treated as no configs, so the refer list then holds
			// only 60000.
			ArrayList configs = (null != all) ? all : new ArrayList();
			@SuppressWarnings("unused")
			ServiceConfig config = null;

			// ServiceConfig for the anonymous PI (id 60000).
			config = client.get(60000);
			if (null == config) {
				client.add(new ServiceConfig(
						60000,
						"PPG Anonymous PI", DEFAULT_PERF_STAT_INTERVAL));
			} else {
				config.setName("PPG Anonymous PI");
				// The anonymous PI config keeps no refer ids, even if some were set on it before.
				config.setReferServiceIds(null);
				client.update(config);
			}

			// ServiceConfig for the overall PPG performance (id 71000),
			// referring to all PI ids between 60000 and 71000.
			StringBuffer sb = new StringBuffer(
					Integer.toString(60000));
			// Example: configs with ids 60000, 60002, 60005 and 71000 give "60000, 60002, 60005".
			// 60000 is written first and 71000 is excluded by the strict bounds.
			for (int i = 0; i < configs.size(); i++) {
				config = (ServiceConfig) configs.get(i);
				if (config.getId() > 60000 &&
						config.getId() < 71000)
					sb.append(", ").append(config.getId());
			}
			String referServiceId = sb.toString();
			config = client.get(71000);
			if (null == config) {
				client.add(new ServiceConfig(
						71000,
						"PPG Performance", DEFAULT_PERF_STAT_INTERVAL,
						referServiceId));
			} else {
				config.setReferServiceIds(referServiceId);
				client.update(config);
			}
		} catch (Exception e) {
			// Nothing to do: performance configuration not changed.
		}
	}

	// Exit this program

	private static void exit() {
		System.exit(0);
	}

	// Get the list of all configured push-initiators

	private static Vector dbGetInitiatorList() throws Exception {
		Vector list = new Vector();
		try {
			// A zero id means there is no list to read, and an empty vector is returned. Each
			// entry value is decoded into a fresh Initiator in cache order.
			int id = handle.listSetup(Constants.DB_PUSH_INITIATOR_ID, null, true);
			if (id != 0) {
				Vector entries = handle.listEntries(id);

				for (int i = 0; i < entries.size(); i++) {
					FastCache.Entry entry = (FastCache.Entry) entries
							.elementAt(i);
					Initiator initiator = new Initiator();
					initiator.loadFromByteArray(entry.getValue());
					list.add(initiator);
				}
			}
		} catch (Exception e) {
			// error() always throws, so on failure the caller never receives the partly filled
			// list.
			error("Unable to retrieve Push Initiator list");
		}
		return list;
	}

	// Retrieve the information for a push-initiator from the database.
	// Returns null if the push-initiator is not known.

	private static Initiator dbGetInitiator(String name) throws Exception {
		byte[] bytes = null;
		try {
			bytes = handle.get(Constants.DB_PUSH_INITIATOR_ID, name.getBytes());
		} catch (FastCacheException e) {
			// Code -7 is the only cache error mapped to null. Callers read null as "name free" in
			// addInitiator and "unknown" in update and remove; any other failure aborts through
			// error.
			if (e.getCode() == -7) {
				return null;
			}
			error("Unable to retrieve Push Initiator information");
		}
		Initiator initiator = new Initiator();
		initiator.loadFromByteArray(bytes);
		return initiator;
	}

	// Record a push-initiator in the database.

	private static void dbCreateInitiator(Initiator initiator) throws Exception {
		try {
			ServiceConfigClient client = ServiceConfigClient.instance();
			client.init();

			ArrayList all = client.getAll();
			ArrayList arrlist = (null != all) ? all : new ArrayList();

			// Find the first free performance id after 60000
			int nbEntries = 10998;
			int addId = -1;
			for (int i = 1; i < nbEntries && addId < 0; i++) {
				addId = 60000 + i;
				for (int j = 0; j < arrlist.size(); j++) {
					if (((ServiceConfig) arrlist.get(j)).getId() == addId) {
						addId = -1;
						break;
					}
				}
			}
			// The inner loop sets addId back to -1 when even the last candidate is taken, so -1
			// after the loop means every id in the range is used.
			if (addId < 0)
				throw new Exception("no more available performance id");
			ServiceConfig config = null;

			config = new ServiceConfig(addId,
					initiator.getName(), DEFAULT_PERF_STAT_INTERVAL);
			client.add(config);

			// The perf id is stored in the initiator before it is serialized below, linking the
			// cache entry to its ServiceConfig.
			initiator.setPerfId(config.getId());

			updatePushPerf();
		} catch (Exception e) {
			// error() throws, so if no performance config could be added, the cache entry below is
			// never written.
			error("Performance configuration add failure - " + e.toString());
		}

		try {
			handle.put(Constants.DB_PUSH_INITIATOR_ID, initiator.getName().getBytes(),
					initiator.toByteArray(), null);
		} catch (Exception e) {
			error("Unable to create Push Initiator in the database");
		}
	}

	// Remove a push-initiator from the database.

	private static void dbRemoveInitiator(String name) throws Exception {
		try {
			ServiceConfigClient client = ServiceConfigClient.instance();
			client.init();

			ArrayList all = client.getAll();
			ArrayList arrlist = (null != all) ? all : new ArrayList();

			for (int i = 0; i < arrlist.size(); i++) {
				ServiceConfig config = (ServiceConfig) arrlist.get(i);
				// Performance configs are matched by the exact name, as the cache entry below is
				// keyed by the exact name bytes, and only the first match is removed.
				if (config.getName().equals(name)) {
					// Removes the config before the cache entry. If this stage fails, error()
					// throws and the cache entry stays in place.
					client.remove(config.getId());
					break;
				}
			}

			updatePushPerf();
		} catch (Exception e) {
			error("Performance configuration remove failure - " + e.toString());
			return;
		}

		try {
			handle.remove(Constants.DB_PUSH_INITIATOR_ID, name.getBytes());
		} catch (Exception e) {
			error("Unable to delete Push Initiator from the database");
		}
	}

	// Routine displaying a command error message and raising the associated
	// exception

	private static void error(String text) throws Exception {
		// Throws a plain Exception with no message. main relies on that exact class to avoid
		// printing the failure a second time.
		System.out.println(text);
		throw new Exception();
	}

	// Read a line from the user input

	private static String getUserInput(String prompt) {
		String line = null;

		System.out.print("\n" + prompt + ": ");

		try {
			// At end of input readLine returns null and trim throws; this is caught and the tool
			// exits with status 1. Leading and trailing spaces are removed, so a blank line
			// becomes "".
			line = reader.readLine().trim();
		} catch (Exception e) {
			System.out.println("Unable to read user input");
			System.exit(1);
		}

		System.out.println();
		return (line);
	}

	// Utility function to display a list of command and their help string

	private static void showList(String names[], String helps[]) {
		int size, count;
		String str;

		// The column width is the longest name plus one. With "updateInitiator" (15 chars) it is
		// 16, so "exit" gets 12 spaces of padding and all the colons line up.
		size = 0;
		for (count = 0; count < names.length; count++) {
			size = Math.max(size, names[count].length());
		}
		size++;

		for (count = 0; count < names.length; count++) {
			str = names[count];
			// An empty name is printed as a blank separator line instead of a command entry.
			if (str.equals("")) {
				System.out.println();
			} else {
				for (int len = str.length(); len < size; len++) {
					str = str + " ";
				}
				System.out.println("   " + str + ": " + helps[count]);
			}
		}
	}

}
