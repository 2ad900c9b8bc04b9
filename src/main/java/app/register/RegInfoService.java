/*
 * Keeps one SIP subscription to the "reg" event package and turns its NOTIFY bodies into
 * registration state reported to a listener. Each body of type application/reginfo+xml is parsed
 * by a namespace-aware SAX handler into a ServiceRegistry. shouldProcess then checks its version
 * against the last accepted one, collectContacts pulls the entries for the identity resolved from
 * the framework or store, and mergeState folds the document into lastRegInfo. Session callbacks
 * arrive only through GuardedListener, which locks on this service and drops callbacks from any
 * session that has been replaced. Results go out as integer codes through EventListener2, and a
 * version gap or a first document with isEnabled false triggers resubscribe.
 */
package app.register;

import sip.MethodList;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.event.MessageBody;
import sip.event.SubscribeHandler;
import sip.event.SubscribeListener;
import sip.event.SubscribeSession;
import sip.event.SubscriptionEvent;
import sip.event.TerminationInfo;

import app.log2.LogSink;
import app.register.ServiceRegistry.ServiceEntry;

import app.bus.BusException;

import logging.LoggerFactory;

import mime.MimePart;

import net.oblafen.AudioRoute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * it is a subscriber of event reg.
 */
public class RegInfoService extends SubscribeHandler
    implements SubscribeListener
{
    /**
     * Receives integer codes from this service: 1, 2, 3, 4, -1 and -3 are sent, and only -1
     * carries a SipResponse; the others pass null.
     */
    public static interface EventListener2 {
        void onEvent(int event, SipResponse response);
    }

    private static final LogSink log3 = LoggerFactory.getLogger(RegInfoService.class);

    /**
     * 检查收到的reginfo版本是否可以处理，版本不连续时重新订阅。
     */
    private synchronized boolean shouldProcess(ServiceRegistry reginfo) {
        // A null lastRegInfo means no document has been accepted since the last subscribe, so this
        // is the first NOTIFY of the current session.
        if (lastRegInfo == null) {
            if (!reginfo.isEnabled()) {
                // 一般首次订阅，第一次收到全量，不应该收到不完整的reginfo,若如此往往该reginfo已过期,应重新sub。
                LogSink log = log3;
                if (log.isErrorEnabled()) {
                    log.logFatal("Unexpected partial state reginfo received,version=[" + reginfo.getVersion() + "]");
                }
                try {
                    // resubscribe runs while this lock is held; it clears lastRegInfo and starts a
                    // new session, so the rejected document is dropped and the next one is again
                    // treated as first. If the new session cannot be created, the listener gets -3
                    // instead.
                    resubscribe();
                } catch (IOException e) {
                    log3.logException("Failed to re-create subscription", e);
                    notifyListener(-3, null);
                }
                return false;
            }
        } else {
            // Equal or lower versions are duplicates or late deliveries; with the last accepted
            // version at 5, a received 5 or 4 is ignored without resubscribing.
            if (reginfo.getVersion() <= lastRegInfo.getVersion()) {
                LogSink log = log3;
                if (log.isErrorEnabled()) {
                    log.logFatal("ignore old version reginfo,current=[" + lastRegInfo.getVersion()
                        + "],received=[" + reginfo.getVersion() + "]");
                }
                return false;
            }
            // Because versions not above the last have already returned, this holds only for
            // exactly last plus one: last 5, received 6 gives 5 <= 5.
            if (reginfo.getVersion() - 1 <= lastRegInfo.getVersion()) {
                ;// expected incremental versioning reginfo received.
            } else if (!reginfo.isEnabled()) {
                LogSink log = log3;
                if (log.isErrorEnabled()) {
                    log.logFatal("Unexpected versioned reginfo received,version=[" + reginfo.getVersion() + "]");
                }
                try {
                    // Same recovery as for a first document: a new session, or code -3 if it
                    // cannot be created.
                    resubscribe();
                } catch (IOException e) {
                    log3.logException("Failed to re-create subscription", e);
                    notifyListener(-3, null);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Supplies the framework that resolves the subscribed identity and the active-registration
     * check used by getMessageFactory.
     */
    private SipRegistrationEnabler core;
    /**
     * Makes code 1 go out at most once per subscription cycle; subscribe, resubscribe,
     * cancelSubscription, unsubscribe and clearSubscriptions all reset it.
     */
    private boolean subscribed = false;
    private EventListener2 listener2;

    /**
     * Wraps one session so callbacks arriving after that session was replaced are discarded. Each
     * callback takes the owner's monitor, the one held by the owner's synchronized methods, so the
     * currency check and the forwarded call cannot interleave with createSubscription swapping the
     * session.
     */
    private static final class GuardedListener implements SubscribeListener {
        private RegInfoService owner;
        private SubscribeSession subscription;

        private GuardedListener(RegInfoService owner, SubscribeSession subscription) {
            this.owner = owner;
            this.subscription = subscription;
        }
        /**
         * Reference comparison with the owner's current session; once createSubscription installs
         * a new one, the old wrapper returns false for every callback.
         */
        private boolean isCurrent(SubscribeSession subscription) {
            return owner.currentSubscription() == subscription;
        }

        @Override
        public void onSendingRequest(SipRequest request) {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onSendingRequest(request);
            }
        }

        @Override
        public void onSendingResponse(SipResponse response) {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onSendingResponse(response);
            }
        }

        @Override
        public void onTerminated(TerminationInfo info) {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onTerminated(info);
            }
        }

        @Override
        public void onUnsubscribed() {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onUnsubscribed();
            }
        }

        @Override
        public void onNotify(MessageBody body) {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onNotify(body);
            }
        }

        @Override
        public void onSubscribed() {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onSubscribed();
            }
        }

        @Override
        public void onSubscriptionEvent(SubscriptionEvent event) {
            synchronized (owner){
                if (isCurrent(subscription))
                owner.onSubscriptionEvent(event);
            }
        }
    }
    // 当前订阅没有使用session->subscription的映射，只会存在一路订阅
    private SubscribeSession subscription = null;
    /**
     * Accumulated registration state: the first accepted document is stored as is and later ones
     * are merged into it; null means nothing accepted since subscribe.
     */
    private ServiceRegistry lastRegInfo = null;

    /**
     * Configured once in the constructor; every parse creates its own SAXParser from it.
     */
    private SAXParserFactory parserFactory;

    /**
     * 收集候选联系人。为null表示什么都不修改
     */
    private synchronized List<ServiceEntry> collectContacts (ServiceRegistry reginfo){
        AudioRoute public_udi = null;
        try {
            // The framework value is tried first; on BusException or a null result the store value
            // under the same key is used.
            public_udi = core.getFramework().getPayload(327681);
        } catch (BusException e) {
            log3.logException("Failed to get default public udi", e);
        }

        if (public_udi == null) {
            public_udi = getParent().getStore().getUri(327681);
        }
        ServiceRegistry.ServiceGroup group = reginfo.getGroup(public_udi.toString());
        List<ServiceEntry> contacts = null;
        if (reginfo.isEnabled()) {
            if (group != null) {
                if (lastRegInfo != null && "terminated".equals(group.getDescription())) {
                    // Terminated after earlier state was accepted yields an empty list, which
                    // onNotify reports as code 4.
                    contacts = Collections.emptyList();
                } else {
                    contacts = new ArrayList<ServiceEntry>();
                    // first subscribe, or a later full state of a live registration
                    for (String id : group.getEntryNames()) {
                        ServiceEntry entry = group.getEntry(id);
                        if (accept(entry))
                            contacts.add(entry);
                    }
                }
            } else {
                // non reg info for public_udi
                contacts = Collections.<ServiceEntry>emptyList();
            }
        } else if (null != group) {
            // For documents with isEnabled false, terminated yields an empty list whether or not
            // earlier state exists.
            if ("terminated".equals(group.getDescription())) {
                contacts = Collections.emptyList();
            } else
            {
                contacts = new ArrayList<ServiceEntry>();
                for (String id : group.getEntryNames()) {
                    ServiceEntry entry = group.getEntry(id);
                    if (accept(entry))
                        contacts.add(entry);
                }
            }
        }

        return contacts;
    }

    /**
     * Filter applied to each entry in collectContacts; it returns true for every entry.
     */
    private boolean accept(ServiceEntry entry) {
        return true;
    }

    /**
     * Replaces the session: the previous one has its listener cleared and is removed before the
     * new one is built. The identity is resolved as in collectContacts and passed as all four
     * arguments, and the new session gets a GuardedListener bound to it. The caller must start the
     * returned session.
     */
    private synchronized SubscribeSession createSubscription() {
        SubscribeSession s = this.subscription;
        if (s != null) {
            s.setListener(null);
            this.removeSubscription(this.subscription);
        }
        AudioRoute public_udi = null;
        try {
            public_udi = core.getFramework().getPayload(327681);
        } catch (BusException e) {
            log3.logException("Failed to get default public udi", e);
        }

        if (public_udi == null) {
            public_udi = getParent().getStore().getUri(327681);
        }
        this.subscription = s = createSubscription(public_udi, public_udi, public_udi, public_udi);
        s.setListener(new GuardedListener(this, s));
        return s;
    }
    /**
     * Exceptions and errors thrown by the listener are logged and swallowed, so a failing listener
     * cannot break the SIP callback or parse path that raised the code. A null listener2 makes
     * this a no-op.
     */
    private void notifyListener(int event, SipResponse resp){
        EventListener2 l = this.listener2;
        if (l != null) {
            try {
                l.onEvent(event, resp);
            } catch (Throwable e) {
                log3.logError("failed to notify event", e);
            }
        }

    }
    /**
     * Synchronized so GuardedListener reads the field under the same lock createSubscription
     * writes it with.
     */
    private synchronized SubscribeSession currentSubscription(){
        return subscription;
    }
    /**
     * Reached only after shouldProcess accepted the document. Later documents copy their version
     * over the stored one, add groups not yet known, and pass every entry of known groups to
     * addEntry on the stored group; groups and entries missing from the new document stay as they
     * were. Example: stored version 5 with group A, incoming 6 with A and B gives version 6, B
     * added, and A given incoming A's entries.
     */
    private synchronized void mergeState(ServiceRegistry reginfo) {
        if (lastRegInfo == null) {
            lastRegInfo = reginfo;
        } else {
            // incremental versioning reginfo
            lastRegInfo.setVersion(reginfo.getVersion());
            for (String name : reginfo.getGroupNames()) {
                ServiceRegistry.ServiceGroup group = lastRegInfo.getGroup(name);
                if (group == null) {
                    lastRegInfo.addGroup(reginfo.getGroup(name));
                } else {
                    ServiceRegistry.ServiceGroup news = reginfo.getGroup(name);
                    for (String name2 : news.getEntryNames()) {
                        group.addEntry(news.getEntry(name2));
                    }
                }
            }

        }
    }

    /**
     * SAX handler for application/reginfo+xml documents.
     */
    public class RegInfoParser extends DefaultHandler {
        /**
         * Element under construction between its start and end tags; endElement attaches it to its
         * open parent and then clears it, so an element with no open parent is dropped.
         */
        private ServiceEntry contact;
        private ServiceRegistry regInfo;
        private ServiceRegistry.ServiceGroup registration;
        /**
         * Set between the start and end of a uri element in the reginfo namespace; only then is
         * text stored on the current contact.
         */
        private boolean inUri;

        /**
         * id, state and event are required, and a missing one throws IllegalArgumentException,
         * which parseReginfo turns into a null result. Numeric attributes that fail to parse are
         * logged at debug and skipped, leaving the entry's defaults. When both expires and
         * retry-after are present, retry-after is applied last through the same setter.
         */
        private ServiceEntry parseContact(Attributes attributes) {
            String id = attributes.getValue("id");
            if (id == null)
                throw new IllegalArgumentException("id attribute of contact element not exist");
            String state = attributes.getValue("state");
            if (state == null)
                throw new IllegalArgumentException("state attribute of contact element not exist");
            String event = attributes.getValue("event");
            if (event == null)
                throw new IllegalArgumentException("event attribute of contact element not exist");
            ServiceEntry entry = new ServiceEntry(id.trim(), state.trim(), event.trim());
            String duration_registered = attributes.getValue("duration-registered");
            if (duration_registered != null) {
                try {
                    entry.setTimeout(Long.parseLong(duration_registered.trim()));
                } catch (NumberFormatException nfe) {
                    log3.logDebug("Illegal duration-registered attribute of contact");
                }
            }
            String expires = attributes.getValue("expires");
            if (expires != null) {
                try {
                    entry.setPeriod(Long.parseLong(expires.trim()));
                } catch (NumberFormatException nfe) {
                    log3.logDebug("Illegal expires attribute of contact");
                }
            }

            String retry_after = attributes.getValue("retry-after");
            if (retry_after != null) {
                try {
                    entry.setPeriod(Long.parseLong(retry_after.trim()));
                } catch (NumberFormatException nfe) {
                    log3.logDebug("Illegal retry-after attribute of contact");
                }
            }

            String cseq = attributes.getValue("cseq");
            if (cseq != null) {
                try {
                    entry.setDeadline(Long.parseLong(cseq.trim()));
                } catch (NumberFormatException nfe) {
                    log3.logDebug("Illegal cseq attribute of contact");
                }
            }
            String q = attributes.getValue("q");
            if (q != null) {
                entry.setLabel(q.trim());
            }
            String callid = attributes.getValue("callid");
            if (callid != null) {
                entry.setAddress(callid.trim());
            }

            return entry;
        }

        /**
         * A missing version becomes -1; a non-integer version, or a state other than full or
         * partial, throws. The flag passed to ServiceRegistry is true only for state full.
         */
        private ServiceRegistry parseRegInfoElement(Attributes attributes) {
            String version = attributes.getValue("version");
            int version2 = -1;
            if (version != null)
                try {
                    version2 = Integer.parseInt(version.trim());
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Illegal version attribute in reginfo element");
                }
            String state = attributes.getValue("state");
            if (state == null || !("full".equals(state.trim()) || "partial".equals(state.trim())))
                throw new IllegalArgumentException("Illegal state attribute in reginfo element");
            return new ServiceRegistry(version2, "full".equals(state.trim()));
        }

        /**
         * All three attributes are required and trimmed; any missing one aborts the whole parse
         * through IllegalArgumentException.
         */
        private ServiceRegistry.ServiceGroup parseRegistration(Attributes attributes) {
            String aor = attributes.getValue("aor");
            if (aor == null)
                throw new IllegalArgumentException("aor attribute of registration element not exist");
            String id = attributes.getValue("id");
            if (id == null)
                throw new IllegalArgumentException("id attribute of registration element not exist");
            String state = attributes.getValue("state");
            if (state == null)
                throw new IllegalArgumentException("state attribute of registration element not exist");
            return new ServiceRegistry.ServiceGroup(aor.trim(), id.trim(), state.trim());
        }

        private ServiceEntry getContact() {
            return contact;
        }

        private ServiceRegistry getRegInfo() {
            return regInfo;
        }

        private ServiceRegistry.ServiceGroup getRegistration() {
            return registration;
        }

        private void setContact(ServiceEntry contact) {
            this.contact = contact;
        }

        private void setRegInfo(ServiceRegistry regInfo) {
            this.regInfo = regInfo;
        }

        private void setRegistration(ServiceRegistry.ServiceGroup registration) {
            this.registration = registration;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside uri elements, or inside one with no open contact, is ignored.
            if (inUri) {
                ServiceEntry contact = this.getContact();
                if (contact != null) {
                    contact.setReason(new String(ch, start, length));
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Both handlers skip elements outside the reginfo namespace. This depends on the
            // factory being namespace-aware; otherwise SAX passes an empty uri and every element
            // would be skipped.
            if (!"urn:ietf:params:xml:ns:reginfo".equals(uri)) {
                return;
            }
            if ("registration".equals(localName)) {
                ServiceRegistry reginfo = this.getRegInfo();
                if (reginfo != null) {
                    ServiceRegistry.ServiceGroup registration = this.getRegistration();
                    if (registration != null)
                        reginfo.addGroup(registration);
                }
                // Cleared even when no reginfo is open, so later contacts cannot attach to a
                // finished registration.
                this.setRegistration(null);
            } else if ("contact".equals(localName)) {
                ServiceRegistry.ServiceGroup registration = this.getRegistration();
                if (registration != null) {
                    ServiceEntry contact = this.getContact();
                    if (contact != null) {
                        registration.addEntry(contact);
                    }
                }
                this.setContact(null);
            } else if ("uri".equals(localName)) {
                inUri = false;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (!"urn:ietf:params:xml:ns:reginfo".equals(uri)) {
                return;
            }
            if ("reginfo".equals(localName)) {
                this.setRegInfo(this.parseRegInfoElement(attributes));
            } else if ("registration".equals(localName)) {
                this.setRegistration(this.parseRegistration(attributes));
            } else if ("contact".equals(localName)) {
                this.setContact(this.parseContact(attributes));
            }
            else if("uri".equals(localName)) {
                inUri = true;
            }
        }
    }

    /**
     * Returns null after logging on configuration, parse, I/O or attribute errors, and also when
     * the body holds no reginfo element in the namespace, because regInfo is never set. onNotify
     * treats null as nothing to do.
     */
    private ServiceRegistry parseReginfo(byte[] content) {
        SAXParser parser;
        try {
            parser = this.parserFactory.newSAXParser();
            RegInfoParser h = new RegInfoParser();
            parser.parse(new ByteArrayInputStream(content), h);
            return h.getRegInfo();
        } catch (ParserConfigurationException e) {
            log3.logError("Failed to parse application/reginfo+xml document", e);
            return null;
        } catch (SAXException e) {
            log3.logError("Failed to parse application/reginfo+xml document", e);
            return null;
        } catch (IOException e) {
            log3.logError("Failed to parse application/reginfo+xml document", e);
            return null;
        } catch (IllegalArgumentException e) {
            log3.logError("Failed to parse application/reginfo+xml document", e);
            return null;
        }

    }

    /**
     * listener2 may be null; both notification paths check it. The factory is made namespace-aware
     * so the handler can match the reginfo namespace URI, and external general and parameter
     * entities are turned off when the parser supports those features.
     */
    public RegInfoService(SipRegistrationEnabler core, EventListener2 listener2) {
        super("framework.core.reginfomgr", core, 900, "reg", 3761L);
        this.core = core;
        this.listener2 = listener2;
        this.parserFactory = SAXParserFactory.newInstance();
        this.parserFactory.setNamespaceAware(true);
        try {
            this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not support these features; keep its defaults
        }
    }

    @Override
    public synchronized void clearSubscriptions() {
        this.subscribed = false;
        SubscribeSession s = this.currentSubscription();
        if (s != null) {
            s.terminate();
        }
    }

    public synchronized void unsubscribe() {
        this.subscribed = false;
        SubscribeSession s = this.currentSubscription();
        if (s != null) {
            s.quickStop();
        }
    }

    /**
     * Cancel and subscribe run under one lock; once subscribe installs the replacement, callbacks
     * from the cancelled session are dropped by its GuardedListener.
     */
    public synchronized void resubscribe()
        throws IOException {
        cancelSubscription();
        subscribe();
    }

    public synchronized void subscribe()
        throws IOException {
        // Clearing lastRegInfo makes the new session's first NOTIFY take the first-document
        // branches of shouldProcess and collectContacts. The stored expiry is applied only when
        // positive; zero or a negative value leaves the previous setting.
        subscribed = false;
        lastRegInfo = null;
        int expires = getParent().getStore().getInt(65540);
        if(expires > 0)
        this.setExpires(expires);
        SubscribeSession conn = createSubscription();
        // createSubscription only builds and wraps the session; nothing is sent until start.
        conn.start(null);
    }

    public synchronized void cancelSubscription()
        throws IOException {
        subscribed = false;
        SubscribeSession conn = this.currentSubscription();
        if (conn != null)
            conn.stopNormally();
    }

    @Override
    public void onSendingRequest(SipRequest req) {
        if (log3.isDebugEnabled()) {
            log3.logInfo("onSendingRequest");
        }
    }

    @Override
    public void onSendingResponse(SipResponse resp) {
        if (log3.isDebugEnabled()) {
            log3.logInfo("onSendingResponse");
        }
    }

    @Override
    public void onTerminated(TerminationInfo info) {
        if (log3.isDebugEnabled()) {
            log3.logInfo("onTerminated");
        }
        // Termination is reported as code 3 and unsubscription as code 2; both pass no response.
        this.notifyListener(3, null);
    }

    @Override
    public void onUnsubscribed() {
        if (log3.isDebugEnabled()) {
            log3.logInfo("onUnsubscribed");
        }
        this.notifyListener(2, null);
    }

    @Override
    public synchronized void onNotify(MessageBody body) {
        if (log3.isErrorEnabled()) {
            log3.logFatal("onNotify");
        }
        MimePart content = body.getContent();
        if (content != null && content.getContentType().equals("application/reginfo+xml")) {
            ServiceRegistry reginfo = this.parseReginfo(content.getContent());
            if (reginfo == null)
                return;
            if (!this.shouldProcess(reginfo))
                return;
            // Contacts are collected before the merge because collectContacts reads the pre-merge
            // lastRegInfo. Only an empty non-null list produces code 4; a null or non-empty list
            // notifies nothing, and the document is merged in every case.
            List<ServiceEntry> contacts = this.collectContacts(reginfo);
            this.mergeState(reginfo);
            if (contacts != null) {
                if(contacts.isEmpty())
                    notifyListener(4, null);
            }
        } else
            log3.logDebug("Unexpected reginfo contents received");
    }

    @Override
    public synchronized void onSubscribed() {
        if (log3.isDebugEnabled())
            log3.logInfo("onSubscribed");
        // Code 1 is sent on the first onSubscribed of a cycle; repeats are ignored until a reset
        // clears subscribed.
        if (!subscribed) {
            subscribed = true;
            EventListener2 l = this.listener2;
            if (l != null) {
                try {
                    l.onEvent(1, null);
                } catch (Throwable e) {
                    this.log3.logError("failed to notify event", e);
                }
            }
        }
    }
    @Override
    public void onSubscriptionEvent(SubscriptionEvent event) {
        if (log3.isDebugEnabled())
            log3.logInfo("onSubscriptionEvent");
        // Codes 6, 13 and 8 all report -3; code 9 reports -1 with the event payload cast to
        // SipResponse; any other code is ignored.
        switch (event.getCode()) {
        case 6:
        case 13:
        case 8:
            notifyListener(-3, null);
            break;
        case 9:
            SipResponse resp = (SipResponse) event.getPayload();
            notifyListener(-1, resp);
            break;
        }
    }

    @Override
    public MethodList getMessageFactory() {
        // With no active registration in core an empty MethodList is returned instead of the
        // inherited one.
        if (this.core.hasActiveRegistration()) {
            return super.getMessageFactory();
        } else {
            return new MethodList();
        }
    }
}
