/*
 * Owns the pjsua2 endpoint, its configs, the log writer and the list of SIP accounts, and holds
 * the observer that account and call callbacks report to. init must run first: it creates the
 * endpoint and sets media and logging. It then initialises the library, opens a UDP transport and
 * starts the library, calling deinit when any of those three steps fails. addAcc keeps an account
 * in the list only when its creation succeeds. deinit destroys the library and then frees the
 * accounts and the native config objects.
 */
package ge.lemondo.myphone.sip;

import ge.lemondo.myphone.ui.common.listeners.SipObserver;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SipManager {
	private Endpoint endpoint;
	private EpConfig epConfig;
	private SipLogWriter logWriter;
	private StringVector stun_servers;
	private TransportConfig sipTpConfig;
	/**
	 * Null until init runs, and filled only by addAcc with accounts whose create call succeeded.
	 */
	public ArrayList<SipAccount> accList;
	private SipObserver observer;

	public void init(SipObserver observer) {
		this.observer = observer;

		try {
			accList = new ArrayList<SipAccount>();
			endpoint = new Endpoint();
			epConfig = new EpConfig();
			sipTpConfig = new TransportConfig();

			// Create endpoint
			endpoint.libCreate();
		} catch (Exception e) { return; }

		// SIP transport port
		int SIP_PORT = 6001;
		// The transport binds local UDP port 6001; if it cannot be created, init tears everything
		// down.
		sipTpConfig.setPort(SIP_PORT);

		// Override log level setting
		int LOG_LEVEL = 4;
		epConfig.getLogConfig().setLevel(LOG_LEVEL);
		epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
		// Media runs at 16000 Hz for both the sound device and the conference clock. Voice
		// activity detection is off, the echo canceller tail length is 0, and zero play and record
		// latency is requested.
		MediaConfig med_cfg = epConfig.getMedConfig();
		med_cfg.setNoVad(true);
		med_cfg.setEcTailLen(0);
		med_cfg.setSndClockRate(16000);
		med_cfg.setClockRate(16000);
		med_cfg.setSndPlayLatency(0);
		med_cfg.setSndRecLatency(0);
		med_cfg.setVidPreviewEnableNative(true);

		epConfig.setMedConfig(med_cfg);

		// Logging config
		LogConfig log_cfg = epConfig.getLogConfig();

		logWriter = new SipLogWriter();
		log_cfg.setWriter(logWriter);
		// Carriage-return and newline decoration are masked out of each log entry, because
		// SipLogWriter prints with println, which adds its own line break.
		log_cfg.setDecor(log_cfg.getDecor() &
				~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
						pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

		epConfig.getUaConfig().setUserAgent("MyPhone Android");

		try {
			endpoint.libInit(epConfig);
		} catch (Exception e) {
			deinit();
			return;
		}

		try {
			// A transport or start failure tears everything down, as a failed libInit does.
			endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
		} catch (Exception e) {
			deinit();
			return;
		}

		try {
			endpoint.libStart();
		} catch (Exception e) {
			deinit();
			return;
		}
	}

	public SipAccount addAcc(AccountConfig cfg) {
		SipAccount acc = new SipAccount(cfg);

		try {
			acc.create(cfg);
		} catch (Exception e) {
			return null;
		}

		accList.add(acc);

		return acc;
	}

	/**
	 * Returns null when there is no list or it is empty; an index past the end still throws.
	 */
	public SipAccount getAccount(int index) {
		if(accList == null || accList.size() == 0) return null;
		return accList.get(index);
	}

	public SipObserver getObserver() {
		return observer;
	}

	public void setObserver(SipObserver observer) {
		this.observer = observer;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	class SipLogWriter extends LogWriter {
		@Override
		public void write(LogEntry entry) {
			System.out.println(entry.getMsg());
		}
	}

	public class MSG_TYPE
	{
		public final static int INCOMING_CALL = 1;
		public final static int CALL_STATE = 2;
		public final static int REG_STATE = 3;
		public final static int BUDDY_STATE = 4;
		public final static int CALL_MEDIA_STATE = 5;
	}

	/**
	 * Each field is checked for null, so deinit also runs after a partial init, and it returns
	 * early only when no endpoint exists. The library is destroyed before the accounts and configs
	 * are freed. The native fields are nulled, so init must run again before reuse.
	 */
	public void deinit() {
		Runtime.getRuntime().gc();
		try { if (endpoint == null) return; endpoint.libDestroy(); } catch (Exception e) {}

		if (accList != null) {
			for (int i = 0; i < accList.size(); i++) {
				SipAccount acc = accList.get(i);
				acc.delete();
			}
			accList.clear();
		}

		if (logWriter != null) {
			logWriter.delete();
			logWriter = null;
		}
		if (epConfig != null) {
			epConfig.delete();
			epConfig = null;
		}
		if (sipTpConfig != null) {
			sipTpConfig.delete();
			sipTpConfig = null;
		}
		if (stun_servers != null) {
			stun_servers.clear();
			stun_servers.delete();
			stun_servers = null;
		}
		if (endpoint != null) {
			endpoint.delete();
			endpoint = null;
		}
	}
}
