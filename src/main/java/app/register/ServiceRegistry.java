/*
 * Holds a versioned set of service groups, each with its own named service entries, in maps keyed
 * by name. Every read or write of a map locks on that map, and the name getters return copied
 * sets, so callers can iterate them while others add groups or entries. Adding a group or entry
 * whose name is already present replaces the earlier one.
 */
package app.register;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Service Registory Class
 */
public class ServiceRegistry {
	public static class ServiceGroup {
		private String name;
		private String key;
		private String description;
		/**
		 * Keyed by entry name; the entry fields themselves are set without locking.
		 */
		private Map<String, ServiceEntry> entries = new HashMap<String, ServiceEntry>();
		
		public ServiceGroup(String name, String key, String description) {
			this.name = name;
			this.key = key;
			this.description = description;
		}
		
		public void addEntry(ServiceEntry entry){
			synchronized(entries) { entries.put(entry.getName(), entry); }
		}

		public String getName() { return name; }

		public ServiceEntry getEntry(String key) {
			ServiceEntry entry;
			synchronized(entries) {
				entry = entries.get(key);
			}
			return entry;
		}
		
		public Set<String> getEntryNames() {
			Set<String> entryNames;
			synchronized (entries) {
				entryNames = new HashSet<String>(entries.keySet());
			}
			return entryNames;
		}
		
		public String getDescription() { return description; }
		
		/**
		 * Equality rests on key, not name: a group equals itself, and two distinct groups are
		 * equal only when both keys are non-null and match.
		 */
		public boolean equals(Object o) {
			if(o == null) return false;
			if(!(o instanceof ServiceGroup)) return false;
			ServiceGroup group = (ServiceGroup)o;
			if(group != this){
				if(key == null) return false;
				if(group.key == null) return false;
				if(!key.equals(group.key)) return false;
			}
			return true;
		}
		
		public int hashCode() { return key.hashCode(); }
	}

	/**
	 * An entry's equality and hash both use its name, so entries with the same name are equal
	 * whatever their other fields hold.
	 */
	public static class ServiceEntry {
		private String name;
		private String type;
		private String value;
		private String address;
		private String label;
		private String reason;
		private long       timeout;
		private long       period;
		private long	deadline;

		public ServiceEntry(String name, String type, String value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String getName() { return name;}

		public void setAddress(String address) {
			this.address = address;
		}
		public void setDeadline(long deadline) { this.deadline=deadline;}
		public void setTimeout(long timeout) { this.timeout=timeout; };
		public void setPeriod(long period) { this.period=period;};
		public boolean equals(Object o) {
			if(o == null) return false;
			if(!(o instanceof ServiceEntry)) return false;
			ServiceEntry entry = (ServiceEntry)o;
			if(entry != this) {
				if(name == null) return false;
				if(entry.name == null) return false;
				if(!name.equals(entry.name)) return false;
			}
			return true;
		}
		
		public void setLabel(String label) { this.label = label; }
		public void setReason(String reason) { this.reason = reason; }
		public int hashCode() { return name.hashCode(); }
	}

	private int version;
	private boolean enabled;
	/**
	 * Keyed by group name, while ServiceGroup.equals compares key, so two groups with different
	 * names but one key are stored separately yet compare equal.
	 */
	private Map<String, ServiceGroup> groups = new HashMap<String, ServiceGroup>();
	
	public ServiceRegistry(int version, boolean enabled) {
		this.version = version;
		this.enabled = enabled;
	}
	
	public void addGroup(ServiceGroup group){
		synchronized(groups) { groups.put(group.getName(), group); }
	}
	
	/**
	 * Returns a copy taken under the lock; later additions do not show in it.
	 */
	public Set<String> getGroupNames() {
		Set<String> groupNames;
		synchronized(groups) {
			groupNames = new HashSet<String>(groups.keySet());
		}
		return groupNames;
	}
	
	public ServiceGroup getGroup(String id) {
		ServiceGroup group;
		synchronized(groups) {
			group = groups.get(id);
		}
		return group;
	}
	
	public int getVersion() { return version; }

	public boolean isEnabled() { return enabled; }

	public void setVersion(int version) {
		this.version = version;
	}
}
