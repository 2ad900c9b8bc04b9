/*
 * Base class for SIP requests and responses: it keeps header fields keyed by integer id, an
 * optional body, transport addresses and free-form attributes. Subclasses supply the start line
 * and message type. writeTo serializes the start line, then the header fields, then the body into
 * one UTF-8 buffer before writing it out. send marks the message committed once and passes it to
 * the TransactionHandler set through setProcessor. Most header and body access is synchronized on
 * the message, so one lock covers reads, edits and serialization.
 */
package sip.core;

import app.log2.LogSink;
import app.net.ConnectorException2;
import app.net.ConnectorKey;
import app.net.HeaderParseException;
import logging.LoggerFactory;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import mime.MimePart;
import sip.ContentLength;
import sip.CSeq;
import sip.DelegatingHeader;
import sip.Expires;
import sip.HeaderField;
import sip.HeaderNames;
import sip.HeaderValue;
import sip.HeaderValueParser;
import sip.RawMessage;
import sip.RawValue;
import sip.StringHeaderValue;
import sip.TextHeaderValue;
import sip.errors.InvalidSyntaxException;

public abstract class SipMessage implements Cloneable {
	private static LogSink log=LoggerFactory.getLogger(SipMessage.class);
	private long timestamp;
	/**
	 * One HeaderField per id holding every value for that header; the LinkedHashMap makes unsorted
	 * output follow the order in which fields were first added.
	 */
	protected HashMap<Integer,HeaderField> headers
			=new LinkedHashMap<Integer,HeaderField>();
    /**
     * Set by send before anything is transmitted, which stops a second send of the same message.
     */
    private boolean committed=false;
	private String remoteAddress;
	private int remotePort;
	private String localAddress;
	private ConnectorKey connection;
	private int localPort;
	/**
	 * Owned copy of the body; setContent and getContent both copy the array, so no caller shares
	 * it.
	 */
	private byte[] content;
	private String sourceAddress;
	private HasId stack;
	private boolean valid=true;
	private Map<String,Object> attributes=new HashMap<String,Object>();
	private SipSession transaction;
	private TransactionHandler processor;
	/**
	 * When true, writeHeaders writes fields in HeaderComparator order instead of map order.
	 */
	private boolean sortHeaders=false;

	/**
	 * For subclasses that fill in headers themselves; no addresses or transaction are set.
	 */
	protected SipMessage(){
		
	}
	
	/**
	 * Wraps both addresses in DelegatingHeader under ids 50724889 and 50724949; getFrom and getTo
	 * cast back to DelegatingHeader under the same ids.
	 */
	public SipMessage(SipSession p_txn,
						 SipAddress p_from,
						 SipAddress p_to) {
		this.transaction=p_txn;
		this.putHeaderValue(
				50724889,
				new DelegatingHeader(p_from));
		this.putHeaderValue(
				50724949,
				new DelegatingHeader(p_to));
	}

	public synchronized HeaderField getHeader(int name) {
		return (HeaderField)headers.get(name);
	}

    /**
     * A null value removes the field; otherwise every earlier value under this id is dropped and
     * one unparsed RawValue takes its place.
     */
    public synchronized void setHeader(int name,String p_value) {
        if(p_value==null) removeHeader(name);
        else{
            if(getHeader(name)!=null)
                removeHeader(name);
            addStringHeader(name,p_value);
        }
    }
	
	/**
	 * Snapshot of the current ids in the map's iteration order; later header changes do not affect
	 * the returned array.
	 */
	public synchronized int[] getHeaderIds(){
		Set<Integer> ids=headers.keySet();
		int[] ret=new int[ids.size()];
		Iterator<Integer> iter=ids.iterator();
		int i=0;
		while(iter.hasNext()){
			ret[i]=((Integer)iter.next()).intValue();
			i++;
		}
		
		return ret;
	}
	
	public void setStack(HasId stack){
		this.stack=stack;
	}

	public int getLocalPort(){
	    return localPort;
	}

	/**
	 * One entry per value in the field, each obtained through getParsed; returns null, not an
	 * empty array, when the id is absent.
	 */
	public synchronized HeaderValue[] getHeaders(int p_id) {
		HeaderField hf=getHeader(p_id);
		if(hf==null) return null;
		int count=hf.size2();
		HeaderValue[] ret=new HeaderValue[count];
		for(int i=0;i<count;i++){
			ret[i]=hf.getParsed(i);
		}
		return ret;
	}

	public synchronized void writeTo(OutputStream os) throws UnsupportedEncodingException {
		OutputStreamWriter writer=null;
		ByteArrayOutputStream buf=null;
		// Everything goes into an in-memory buffer first, so the target stream receives the whole
		// message in one write or nothing if building fails.
		try{
            buf=new ByteArrayOutputStream();
            writer=new OutputStreamWriter(buf,"UTF-8");
            writeStartLine(writer);
            writeHeaders(writer);
            // The writer buffers characters, so it must be flushed before the body bytes go
            // straight into buf, or the body would land ahead of part of the headers.
            writer.flush();
            writeBody(buf);
            buf.flush();
            os.write(buf.toByteArray());
            os.flush();
		}catch(IOException e){
		    // passed on unchanged although only UnsupportedEncodingException is declared
		    throw sneakyThrow(e);
		}finally{
		    // Close failures are only logged, so they never hide the result of the write.
		    try{
                if(writer!=null)
                    writer.close();
		    }catch(IOException e){
		        log.logError("Failed to close writer",e);
		    }
		    try{
		        if(buf!=null)
		            buf.close();
		    }catch(IOException e){
		        log.logError("Failed to close stream", e);
		    }
		}
	}
	
	public String getRemoteAddress() {
		return remoteAddress;
	}
	
	/**
	 * Writes the raw body bytes with no encoding; writes nothing when there is no body.
	 */
	protected synchronized void writeBody(OutputStream os) throws IOException {
		if(this.content!=null)
			os.write(this.content);
	}

	/**
	 * Picks the value type from bits 16 to 23 of the id; for example 50855953 is 0x03080011,
	 * masking gives 0x080000 = 524288, so it is read as ContentLength. Throws ConnectorException2
	 * when the header is missing or the masked value is neither case.
	 */
	public long getLongHeader(int type) throws ConnectorException2 {
		// attribute type
		int at=type&0xff0000;
		
		HeaderValue hv=this.getFirstHeader(type);
		if(hv==null)
			throw new ConnectorException2("header ["
						+HeaderNames.getName(type)
						+"] does not exist");
		switch(at){
		case 524288:
			return ((ContentLength)hv).getLength();
		case 589824:
			return ((Expires)hv).getDeltaSeconds();
		default:
			throw new ConnectorException2("header ["
						+HeaderNames.getName(type)
						+"] is illegal header type");
		}
	}
	
	/**
	 * Adds a length header under 50855953 when none exists, taken from the body length or 0, so
	 * serializing can change the message itself.
	 */
	protected synchronized void writeHeaders(Writer writer) throws IOException {
		if(getHeader(50855953)==null){
			synchronized(this){
				if(this.content!=null){
					this.setContentLength(this.content.length);
				}else{
					this.setContentLength(0);
				}
			}
		}
		Map headerMap=headers;
		// Sorting works on a copy, so the stored map keeps its insertion order.
		if(sortHeaders){
		    headerMap=new HeaderMap();
		    headerMap.putAll(headers);
		}
		Iterator itor=headerMap.values().iterator();
		while(itor.hasNext()){
		    HeaderField hf=(HeaderField)itor.next();
		    hf.write(writer);
		}
		// An empty line ends the header section; the body follows directly after it.
		writer.write("\r\n");
	}

	public TransactionHandler getProcessor() {
		return processor;
	}

	protected abstract void writeStartLine(Writer writer) throws IOException;
	
	public abstract int getMessageType();
	
	/**
	 * Returns a copy, so changes by the caller do not reach the message; null when there is no
	 * body.
	 */
	public synchronized byte[] getContent(){
		byte[] ret=null;
		if(this.content!=null)
			ret=(byte[])this.content.clone();
		return ret;
	}
	
	public HeaderField getViaHeader() {
		return getHeader(201785402);
	}


	public String getLocalAddress(){
	    return localAddress;
	}

	public int getRemotePort(){
	    return remotePort;
	}

	public SipSession getTransaction() {
		return transaction;
	}
	

	/**
	 * Throws ConnectorException2 when the id is absent or its field has no values; otherwise gives
	 * the text of the first parsed value only.
	 */
	public synchronized String getHeaderValue(int name) throws ConnectorException2 {
		HeaderField hf=getHeader(name);
		if(hf==null)
			throw new ConnectorException2("header ["
					+HeaderNames.getName(name)
					+"] does not exist");
		if(hf.size2()==0)
			throw new ConnectorException2("header ["
							+HeaderNames.getName(name)
							+"] has no values");
		HeaderValue hv=hf.getParsed(0);
		return hv.toString();
	}
	
	/**
	 * Assumes the value under 50724949 is a DelegatingHeader, as the two-address constructor
	 * stores it; if the header is absent the cast passes and getDelegate is called on null.
	 */
	public SipAddress getTo() {
		HeaderValue hv=this.getFirstHeader(50724949);
		SipAddress to=((DelegatingHeader)hv).getDelegate();
		return to;
	}
	
	
	public HasId getStack() {
		return stack;
	}
	
	/**
	 * Returns null when no stack was set, as after clone.
	 */
	public TransactionId getStackId() {
		if(stack==null) return null;
		
		return stack.getId();
	}
	
	/**
	 * @param id Supported or Require or Allow etc...
	 */
	public boolean hasOptionTag(int id,String optionTag) {
		// False both when the header is absent and when its option tags fail to parse; parse
		// failures are logged.
		HeaderField hf=getHeader(id);
		if(hf==null) return false;
		try{
		    return hf.getOptionTagSet().containsOption(optionTag);
		}catch(InvalidSyntaxException e){
		    log.logError("failed to check option-tag", e);
		    return false;
		}
	}

	/**
	 * The type codes in these checks are the same numbers SipMethod.parseMethod returns for the
	 * matching method names.
	 */
	public boolean isAck() {
		return getMessageType()==3; 
	}

	public boolean isBye() {
	    return getMessageType()==5;
	}

	public boolean isCancel() {
		return getMessageType()==4;
	}

	public boolean isCommitted() {
		return committed;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isInvite() {
		return getMessageType()==2;
	}

	public boolean isNotify() {
	    return getMessageType()==9;
	}

	public boolean isPrack() {
		return getMessageType()==7;
	}

	public boolean isRefer() {
		return getMessageType()==12;
	}

	public boolean isRegister() {
		return getMessageType()==1;
	}

	public abstract boolean isRequest();
	
	public abstract boolean isResponse();
	
	public boolean isSubscribe() {
		return getMessageType()==8;
	}

	public boolean isUpdate() {
		return getMessageType()==10;
	}
	
	public void setCommitted(boolean committed) {
		this.committed = committed;
	}

	/**
	 * Appends an unparsed RawValue and keeps existing values, unlike setHeader, which replaces
	 * them.
	 */
	public void addStringHeader(int hid,String text) {
		HeaderValue hv=new RawValue(text);
		addHeaderValue(hid, hv);
	}	
	
	/**
	 * Splits a value that holds several entries into separate values; both null arguments and text
	 * that fails to parse become IllegalArgumentException.
	 */
	public synchronized void addParsedHeader(String name,String value) {
	    if(name==null) throw new IllegalArgumentException(
	                        "name is null");
	    if(value==null) throw new IllegalArgumentException(
                        "value is null");
		int id=HeaderNames.getId(name);
		try{
		    HeaderValueParser parser=
		        new HeaderValueParser(id,value);
		    int count=parser.count();
		    // With a single entry the original text is stored unchanged rather than the parser's
		    // output.
		    if(count==1){
		        addStringHeader(id,value);
		    }else{
		        while(parser.hasNext()){
		            addStringHeader(id,parser.next());
		        }
		    }
		}catch(HeaderParseException e){
		    throw new IllegalArgumentException(
		            "Illegal header. header name=["
		            +name+"],value=["+value+"]");
		}
	}	
	
	/**
	 * Creates and registers the field on first use, so later values for the same id join the same
	 * field.
	 */
	public synchronized void addHeaderValue(int hid,HeaderValue hv) {
		HeaderField hf=getHeader(hid);
		if(hf==null){
			hf=new HeaderField(hid);
			putHeader(hf);
		}
		hf.add2(hv);
	}	
	
	@Override
	public synchronized Object clone() {
		try{
			SipMessage msg=(SipMessage)super.clone();
			synchronized(msg){
				msg.setConnection(null);
				msg.setStack(null);
				msg.setTransaction(getTransaction());
				msg.setContent(getContent());
				// Each header field is copied through HeaderField.clone into a fresh map, so
				// adding or removing fields on the copy leaves the original's map alone.
				msg.headers=new HashMap<Integer,HeaderField>();
				for(Map.Entry<Integer,HeaderField> entry:headers.entrySet()){
					HeaderField hf=entry.getValue();
					if(hf!=null)
						msg.headers.put(entry.getKey(),(HeaderField)hf.clone());
				}
				// New map, but the attribute values are the same object references as in the
				// original.
				msg.attributes=new HashMap<String,Object>(attributes);
				msg.setCommitted(false);
				msg.setValid(true);
				// -1 marks the ports as unknown, next to null addresses.
				msg.setSourceInfo(null,-1,null,-1);
				return msg;
			}
		}catch(CloneNotSupportedException e){
			return null;
		}
	}
	
	/**
	 * Appends a TextHeaderValue, keeping any values already stored under the id.
	 */
	public void addTextHeader(int hid,String text) {
		HeaderValue hv=new TextHeaderValue(text);
		addHeaderValue(hid,hv);
	}

	/**
	 * Holds this message's lock and then the other's while copying; entries with the same key are
	 * overwritten by the other message's values.
	 */
	protected synchronized void copyAttributes(SipMessage other) {
		synchronized(other){
			attributes.putAll(other.attributes);
		}
	}

	/**
	 * Returns null when the id is absent, otherwise the first value in parsed form.
	 */
	public synchronized HeaderValue getFirstHeader(int name){
		HeaderField hf=getHeader(name);
		if(hf==null)return null;
		return hf.getParsed(0);
	}
	
	public void setSortHeaders(boolean flag){
	    this.sortHeaders=flag;
	}
		
	/**
	 * Casts the first value under 100728920 to RawMessage; that id is also the first one listed as
	 * a priority header in HeaderComparator.
	 */
	public synchronized RawMessage getLeadingHeader(){
		return (RawMessage)getFirstHeader(100728920);
	}
	    
	/**
	 * Decodes the body as UTF-8; when decoding fails the result stays the empty string.
	 */
	public synchronized String getContentText() {
		String ret="";
		try{
			ret=new String(content,"UTF-8");
		}catch(UnsupportedEncodingException e){
		    if(log.isDebugEnabled())
		        log.logWarning(
		            "Unsupported encoding: UTF-8",e);
		}
		
		return ret;		
	}

	/**
	 * Drops the whole field, so every value under the id goes at once.
	 */
	public synchronized void removeHeader(int name) {
	    headers.remove(name);
	}
	
	public synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	/**
	 * Only the commit check and flag are under the lock; the hand-off to the processor runs
	 * outside it.
	 */
	public void send() throws IOException {
		synchronized(this){
		    if(isCommitted()){
		        throw new IllegalStateException(
		            "SIP message is already committed");
		    }
		    // The flag is set before the processor is checked, so a message without a processor
		    // counts as committed even though nothing was sent.
		    this.setCommitted(true);
		}
		TransactionHandler mp=this.getProcessor();
		if(mp==null){
		    if(log.isDebugEnabled())
		        log.logInfo("No message processor");
		    return;
		}
		if(log.isDebugEnabled())
		    log.logInfo("sending message,msg=["
		            +this.toString()+"]");
		try{
		    // Exactly one of the request and response arguments is non-null, chosen by isRequest.
		    if(this.isRequest())
		        mp.send(false, (SipRequest)this,null);
		    else
		        mp.send(false, null,(SipResponse)this);
		}catch(SipParseException e){
		    log.logError("Failed to send message",e);
		    // Only the message text is kept; the SipParseException itself is not attached as the
		    // cause.
		    IOException ioe=
		        new IOException(e.getMessage());
		    throw ioe;
		}
	}
	
	/**
	 * Builds the MIME part from Content-Type, the string value under 196622, the declared length
	 * and a copy of the body.
	 */
	public MimePart getContentBody() {
		String ctHdr=this.getFirstStringHeader();
	    return MimePart.createPart(
	            this.getContentType(),
	            ctHdr,
	            this.getContentLength(),
	            this.getContent()
	            );
	}


	/**
	 * Sets all four transport fields together; clone calls it with nulls and -1.
	 */
	public void setSourceInfo(
	        			String p_localAddress,
	        			int p_localPort,
	        			String p_remoteAddress,
	        			int p_remotePort) {
	    this.localAddress=p_localAddress;
	    this.localPort=p_localPort;
	    this.remoteAddress=p_remoteAddress;
	    this.remotePort=p_remotePort;
	}
	
	
	/**
	 * A failed write is only logged, and whatever was written so far is returned, which may be an
	 * empty array.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		try{
			this.writeTo(os);
		}catch(IOException e){
			log.logException("Failed to get byte array",e);
		}
		return os.toByteArray();
	}
		
	public synchronized void setAttribute(String key, Object o) {
		attributes.put(key, o);
	}
	
	/**
	 * Returns null when the header under 50462731 is absent; a present value must be a
	 * TextHeaderValue.
	 */
	public String getCallId() {
		TextHeaderValue cid=(TextHeaderValue)getFirstHeader(
				50462731);
		if(cid==null)
			return null;
		else
			return cid.getText();
	}

	/**
	 * A null part sets length 0 and clears the body, but leaves any Content-Type header in place.
	 */
	public void setContentBody(MimePart part) {
		if(part==null){
			setContentLength(0);
			setContent(null);
		}else{
			// The header is set by name so its text goes through parsing in addParsedHeader.
			this.setHeaderByName("Content-Type",part.getContentType());
			this.setContentLength(part.getLength());
			this.setContent(part.getContent());
		}
	}
	
	
	public ConnectorKey getConnection() {
		return connection;
	}	
	
	/**
	 * Returns null when the field under 196622 is absent or has no values; the first value must be
	 * a StringHeaderValue.
	 */
	public String getFirstStringHeader(){
		String ret=null;
		HeaderField hf=getHeader(196622);
		if(hf!=null && hf.size2()>0){
			StringHeaderValue shv=(StringHeaderValue)hf.getParsed(0);
			ret=shv.getValue();
		}
		return ret;
	}
	
	public void setConnection(ConnectorKey p_conn) {
		this.connection = p_conn;
	}
	
	/**
	 * A length header wins over the body; the body length is used only when no header value
	 * exists.
	 */
	public synchronized int getContentLength(){
		int ret=0;
		HeaderField hf=getHeader(50855953);
		if(hf!=null && hf.size2()>0){
			ContentLength chv=(ContentLength)hf.getParsed(0);
			long value=chv.getLength();
			// The long header value is cast to int, so values above Integer.MAX_VALUE do not keep
			// their value.
			ret=(int)value;
		}else{
			if(this.content!=null)
				ret=this.content.length;
		}
		return ret;
	}	

	/**
	 * Replaces any existing length header instead of adding a second value.
	 */
	public synchronized void setContentLength(long len) {
		putHeaderValue(50855953, new ContentLength(len));
	}

	/**
	 * Returns null when Content-Type is missing, logged only at debug level.
	 */
	public String getContentType() {
    	String ret=null;
	    try{
	        ret=getHeaderValue(50528274);
	    }catch(ConnectorException2 e){
	        if(log.isDebugEnabled())
		        log.logInfo("no Content-Type header field");
	    }
	    return ret;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns -1 when the header under 16842771 is absent.
	 */
	public long getCseq(){
		CSeq c=(CSeq)getFirstHeader(16842771);
		if(c==null)
			return -1;
		else
			return c.getSequenceNumber();
	}

	/**
	 * Replaces by name: the old field goes first, then the new text is parsed and may be split
	 * into several values.
	 */
	public synchronized void setHeaderByName(String name,String p_value) {
		if(name==null) throw new IllegalArgumentException(
					"name is null");
		if(p_value==null) throw new IllegalArgumentException(
        			"value is null");
		int hid=HeaderNames.getId(name);
		if(getHeader(hid)!=null)
		    removeHeader(hid);
		addParsedHeader(name,p_value);
	}


	/**
	 * Keyed by the field's own id, so a field already stored under that id is replaced.
	 */
	public synchronized void putHeader(HeaderField hf) {
		headers.put(hf.getHeaderId(),hf);
	}


	public long getTimestamp() {
		return timestamp;
	}


	/**
	 * Replaces the whole field, like putHeaderValue, unlike the String overload which also removes
	 * on null.
	 */
	public void setHeader(int id,HeaderValue value) {
		putHeaderValue(id, value);
	}

	/**
	 * The new field always holds exactly this one value.
	 */
	public synchronized void putHeaderValue(int id,HeaderValue value) {
	    HeaderField hf=new HeaderField(id);
		hf.add2(value);
		headers.put(id,hf);
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * Same assumption as getTo, for the value under 50724889.
	 */
	public SipAddress getFrom() {
		HeaderValue hv=this.getFirstHeader(50724889);
		SipAddress from=((DelegatingHeader)hv).getDelegate();
		return from;
	}
	
	/**
	 * Mirrors getLongHeader: bits 16 to 23 of the id choose ContentLength or Expires, the field is
	 * replaced with that single value, and any other id throws IllegalArgumentException.
	 */
	public void setLongHeader(int type,long value) {
		// attribute type
		int at=type&0xff0000;
		
		switch(at){
		case 524288:
			putHeader(new HeaderField(
					type,
					new ContentLength(value)));
			break;
		case 589824:
			Expires expires=new Expires();
			expires.setDeltaSeconds(value);
			putHeader(new HeaderField(
					type,
					expires));
			break;
		default:
			throw new IllegalArgumentException(
					"type=[" + type 
					+ "] is illegal header type");
		}
	}
	
	
	/**
	 * Null instead of an exception when the header is absent or empty.
	 */
	public synchronized String tryHeaderValue(int name) {
		try{
			return getHeaderValue(name);
		}catch(ConnectorException2 e){
			return null;
		}
	}


	public void setProcessor(TransactionHandler processor) {
		this.processor = processor;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}


	/**
	 * Null when the name has no value; the ConnectorException2 from getHeaderValue is dropped on
	 * purpose.
	 */
	public synchronized String getHeaderValueByName(String name)  {
		String ret=null;
		try{
			int header=HeaderNames.getId(name);
			ret=getHeaderValue(header);
		}catch(ConnectorException2 e) {
		}
		return ret;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach the message.
	 */
	public synchronized void setContent(byte[] content) {
		if (content == null) {
            this.content = content;
        } else {
            this.content = (byte[]) content.clone();
        }
	}
	
	public void setTransaction(SipSession transaction) {
		this.transaction = transaction;
	}
	
	/**
	 * Start line and headers without the body; as in writeTo, writeHeaders may first add the
	 * length header.
	 */
	public synchronized String headersToString(){
		CharArrayWriter buf=new CharArrayWriter();
		try{
			writeStartLine(buf);
			writeHeaders(buf);
		}catch(IOException e){
			if(log.isDebugEnabled())
			    log.logWarning("Failed to write headers", e);
		}
		return buf.toString();		
	}
	
	/**
	 * One row per 16 bytes with an 8-digit hex offset, the bytes in hex, then a character column;
	 * for 20 bytes there are rows 00000000 and 00000010, the second showing 4 bytes and 12 blank
	 * slots.
	 */
	public synchronized String hexDump(){
		StringBuffer ret=new StringBuffer();
		ret.append("        | 00 01 02 03 04 05 06 ");
		ret.append("07 08 09 0A 0B 0C 0D 0E 0F\n");
		ret.append("--------+-----------------------");
		ret.append("-------------------------\n");
		
		int count=0;
		while(count<content.length){
			StringBuffer cast=new StringBuffer();
			ret.append(String.format("%08x| ", count));
			for(int i=0;i<16;i++){
				if(count<content.length){
					ret.append(String.format("%02x ", content[count]));
					byte b=content[count];
					// Only bytes 32 to 125 are shown as characters; everything else, including
					// 126, prints as a dot.
					if(31<b && b<126){
						cast.append(Character.toString((char)b));
					}else{
						cast.append('.');
					}
				}else{
					// Three spaces keep the character column aligned on the last, short row.
					ret.append("   ");
				}
				count++;
			}
			ret.append(" ");
			ret.append(cast.toString());
			ret.append("\n");
		}
		return ret.toString();
	}
	
	public synchronized String getDisplayContent() {
	    String ret="";
	    int count=this.getContentLength();
	    if(count<=0)
	        return ret;
	    
	    String ct=this.getContentType();
	    if(ct!=null
	       &&(ct.startsWith("text/")
	        ||ct.equals("message/cpim")
	        ||ct.equals("application/reginfo+xml")
	        ||ct.equals("application/sdp"))){
	        ret=getContentText();
	    }else{
	        ret=hexDump();
	    }
	    return ret;
	}
	
	/**
	 * The cast to T is erased at run time, so a checked exception is rethrown without being
	 * declared; the return type lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}
	
	/**
	 * Sorted copy of the header map used only when writing with sortHeaders set.
	 */
	private static class HeaderMap extends TreeMap<Integer,HeaderField>{
	    public HeaderMap(){
	        super(new HeaderComparator());
	    }
	    
	    // orders the listed headers before all others, the rest by id
	    private static class HeaderComparator
	            implements Comparator<Integer>{
	        
	        /**
	         * Six ids that are always written before every other header.
	         */
	        private boolean isPriorityHeader(int id){
	            return 100728920==id
	            ||201785414==id
	            ||201785402==id
	            ||201457719==id
	            ||17301536==id
	            ||65590==id;
	        }

            /**
             * For example, comparing 50855953 with 100728920 returns 1 because only the second is
             * a priority id, so 100728920 is written first; within a group ids are ordered by
             * their numeric difference.
             */
            public int compare(Integer o1, Integer o2) {
                boolean p1=isPriorityHeader(o1);
                boolean p2=isPriorityHeader(o2);
                if(p1){
                    if(!p2) return -1;
                }else{
                    if(p2) return 1;
                }
                return o1.intValue()-o2.intValue();
            }
            
            @Override
            public boolean equals(Object o){
                return o==this;
            }
        }
    }

}
