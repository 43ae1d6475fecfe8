package org.fenvarel.mqtt.android.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MqttAndroidClient {
	
	private static final String DEFAULT_PORT = "1883";
	/**
	 * Milliseconds between pings; scheduleNextPing adds it to the current wall-clock time.
	 */
	static final int PING_DELAY = 30000;
	/**
	 * Shared by the alarm intent in scheduleNextPing and the pingSender filter in startPush, so
	 * both must use this same string.
	 */
	private static String MQTT_PING_ACTION = MqttAndroidClient.class.getPackage().getName() + "next_ping";

	
	private  List<MqttPushEventListener> mqttPushEventListeners;
  
	
	/**
	 * Replaced on each setPort call; stays null if creation fails in the constructor's setPort.
	 */
	private MqttWorkable mqttClient = null;
	private String idClient;
	private final Context context;
	/**
	 * Last state sent to listeners; notifyConnectionState compares against it to drop repeats.
	 */
	private MqttClientState connectionStatus = MqttClientState.INITIAL;
	/**
	 * A topic lives in at most one of these two sets after bind; anything in unsubscribedTopics is
	 * retried after each reconnect.
	 */
	private final Set<MqttTopic> subscribedTopics =ConcurrentHashMap.newKeySet();
	private final Set<MqttTopic> unsubscribedTopics =ConcurrentHashMap.newKeySet();
	/**
	 * The user-id message is published here on start and on every ping.
	 */
	private MqttTopic publicTopic;
	private MqttTopic privateTopic;
	private final MqttCallbackHandler callbackHandler;
	private final NetworkReceiver networkReceiver;
	private final PingSender pingSender;
 
	private String port;
	private final String hostName;
	/**
	 * Passed to connect on each connection attempt; defaults to true.
	 */
	private boolean cleanOnStart;
	
	
	
	public MqttAndroidClient(Context context, String hostName) {
		this.context = context;
		this.hostName = hostName;
		// init must run first because it sets port, which setPort below reads when building the
		// broker URL.
		init();
		callbackHandler= new MqttCallbackHandler(this);
		networkReceiver= new NetworkReceiver(this);
		pingSender= new PingSender(this);
		this.cleanOnStart=true;
		
		// Must follow the callbackHandler assignment, because setPort registers callbackHandler on
		// the new client.
		setPort(port);
		
		
		
	}
	
	private void init() {
		// Listeners and topics are read by the connect thread while the caller may change them.
		mqttPushEventListeners= new CopyOnWriteArrayList<MqttPushEventListener>();
		// The installation id serves both as the client id and as the private topic name.
		this.idClient = generateClientId(context);
		publicTopic = Installation.getCommonTopic();
		privateTopic =new MqttTopic(idClient, MqttQoS.DELIVERY_ONCE_WITH_CONFIRMATION);
		port=DEFAULT_PORT;
	}
	
	
	
	/**
	 * When offline it only reports waiting-for-internet and leaves reconnection to
	 * onNetworkAvailable or ping; otherwise it reconnects at once and resubscribes.
	 */
	void connectionLost() throws Exception {
		 
		if (!isOnline()){
			notifyConnectionState(MqttClientState.NOTCONNECTED_WAITINGFORINTERNET);
			
		}else{
			// connectToMosquitoBroker then reports CONNECTED or UNKNOWNREASON again, and the
			// repeat is dropped as a duplicate.
			notifyConnectionState(MqttClientState.NOTCONNECTED_UNKNOWNREASON);
			if(connectToMosquitoBroker()){
				subscribeToReservedTopic();
				// Passed as a copy because bind(List) adds to and removes from unsubscribedTopics
				// itself.
				bind( new ArrayList<>( unsubscribedTopics));
			}
			
		}
		
		
	}
	
	
	/**
	 * Shares this instance's lock with startPush, so it cannot interleave with a connect already
	 * in progress.
	 */
	public synchronized void disconnect() {
		try {
			// Any failure here, including a null client, is only logged, so the receivers are
			// still unregistered and the state is still reported.
			mqttClient.disconnect();
		} catch (Exception e) {
			Log.e("MOSQUITO", "Fail to disconnect" + e.getMessage() );
		}
		// The receivers are registered by startPush; Android throws IllegalArgumentException when
		// unregistering one that isn't (the client was not made, or start has not run yet).
		try {
			context.unregisterReceiver(networkReceiver);
			context.unregisterReceiver(pingSender);
		} catch (IllegalArgumentException e) {
		}
		notifyConnectionState(MqttClientState.NOTCONNECTED_USERDISCONNECT);
	}
	
	/**
	 * Returns at once; each call starts a new thread that runs startPush.
	 */
	public synchronized void start(){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				startPush();
				
			}
		});

		thread.start();
	}
	
	private synchronized void startPush() {
		
		// Skipped entirely when setPort could not create the client, so no receivers or pings are
		// set up.
		if(mqttClient != null){
			
			notifyConnectionState(MqttClientState.CONNECTING);
			if(connectToMosquitoBroker()){
				// Order of steps: reserved topics, user-id announcement, retry of failed topics,
				// then CONNECTED. For example the states CONNECTING, CONNECTED, SUBSCRIBE_ERROR
				// and CONNECTED again follow one another when a retried topic fails.
				subscribeToReservedTopic();
				try {
					push(Installation.buildUserIdMessage( context),publicTopic);
				} catch (Exception e) {}
				bind( new ArrayList<>( unsubscribedTopics));
				notifyConnectionState(MqttClientState.CONNECTED);
			}else if(!isOnline()){
				notifyConnectionState(MqttClientState.NOTCONNECTED_WAITINGFORINTERNET);
			}
			
			
			// Register to receive internet status change 
			context.registerReceiver(networkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		    // Register for pinger
			context.registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION));
			// First ping fires PING_DELAY ms from now; each ping schedules the next one.
			scheduleNextPing();
		
		}
		
	}
	

	/**
	 * Private topic first, then the public one, each as its own subscribe call.
	 */
	private void subscribeToReservedTopic() {
		bind(privateTopic);
		bind(publicTopic);
	}
	
	

	public void bind(MqttTopic ... topics) {
		List<MqttTopic> mqttTopics= new ArrayList<>();
		for (MqttTopic mqttTopic : topics) {
			mqttTopics.add( mqttTopic);
		}
		bind(mqttTopics);
	}
	
	/**
	 * Wraps the topic in a new list for bind(List); the varargs overload does the same for several
	 * topics.
	 */
	public void bind(MqttTopic  topic) {
		List<MqttTopic> mqttTopics= new ArrayList<>();
		mqttTopics.add( topic);
		bind(mqttTopics);
	}
	
	/**
	 * If unsubscribe throws, it does so before the sets change; on success the topic is dropped
	 * from both sets, so it is no longer retried on reconnect.
	 */
	public void unbind(List<MqttTopic>  mqttTopics) {
		mqttClient.unsubscribe(mqttTopics);
		unsubscribedTopics.removeAll(mqttTopics);
		subscribedTopics.removeAll(mqttTopics);
	}
	
	
	public void unbind(MqttTopic ... topics) {
		List<MqttTopic> mqttTopics= new ArrayList<>();
		for (MqttTopic mqttTopic : topics) {
			mqttTopics.add( mqttTopic);
		}
		unbind(mqttTopics);
	}
	
	/**
	 * Only IllegalArgumentException and MosquitoException count as failure, and other exceptions
	 * propagate with the sets untouched. On failure the whole list moves to unsubscribedTopics,
	 * e.g. binding a and b on a failing client leaves both queued for retry and reports
	 * SUBSCRIBE_ERROR.
	 */
	public void bind(List<MqttTopic>  topics) {
		boolean subscribed;
		try {
			mqttClient.subscribe(topics);
			subscribed=true;
		} catch ( IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("MOSQUITO", "Fail to bind" + e.toString());
			subscribed=false;
		}catch (MosquitoException e) {
			e.printStackTrace();
			Log.e("MOSQUITO", "Fail to bind " + e.toString());
			subscribed=false;
		} 
		
		if (!subscribed ){
			notifyConnectionState(MqttClientState.SUBSCRIBE_ERROR);
			unsubscribedTopics.addAll(topics);
			subscribedTopics.removeAll(topics);
		} else {
			subscribedTopics.addAll(topics);
			unsubscribedTopics.removeAll(topics);
		}
	}
	
	
	
	
	/**
	 * Any exception maps to UNKNOWNREASON; the outcome is sent to listeners and returned as a
	 * boolean.
	 */
	private boolean connectToMosquitoBroker() {
		MqttClientState connectionState;
		//connexion to the broker
		try {
			mqttClient.connect(idClient, cleanOnStart, (short) 1200);
			connectionState=MqttClientState.CONNECTED;
		} catch (Exception e) {
			e.printStackTrace();
			connectionState= MqttClientState.NOTCONNECTED_UNKNOWNREASON;
		}
		
		notifyConnectionState(connectionState);
		
		return connectionState==MqttClientState.CONNECTED;
	}

/////////////////////////////// Callback ////////////////////////////////////
	 
	
	
	 void publishArrived(MqttMessage mqttMessage) throws Exception {
		 // Listeners run on the calling thread.
		 notifyPushArrived(mqttMessage);
	}
	  

	
	void onClientConnected(List<String> clientIds) throws Exception {
		 notifyClientConnectedOnBroker(clientIds);
	}
	

	
	/**
	 * Acknowledgements are ignored; subscribedTopics is updated in bind when subscribe returns,
	 * not here.
	 */
	void published(int messageId){
	}
	
	void subscribed(int messageId, byte[] grantedQos){
	}
	void unsubscribed(int messageId){
	}
	
	  
 /**
  * Only MosquitoException leads to a reconnect. Any other exception from ping propagates and skips
  * scheduleNextPing, which ends the alarm chain.
  */
 void ping(){
	 try {
		 mqttClient.ping();
	} catch (MosquitoException e) {
		 e.printStackTrace();
		 //reconnecting
		 if(connectToMosquitoBroker()){
			 subscribeToReservedTopic();
			 bind( new ArrayList<>( unsubscribedTopics));
		 }
	}
	 
	 try {
		push(Installation.buildUserIdMessage( context), publicTopic);
	} catch (Exception e) {}
	 
	 scheduleNextPing();
	 
 }
 
 /**
  * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
  * AlarmManager replaces any earlier pending ping instead of adding another.
  */
 private void scheduleNextPing() {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(MQTT_PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule an alarm to be fired to do the next ping request
		Calendar wakeUpTime = Calendar.getInstance();
		// With PING_DELAY at 30000, an alarm set at 12:00:00 fires at 12:00:30.
		wakeUpTime.add(Calendar.MILLISECOND, PING_DELAY );

		AlarmManager aMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		aMgr.set(AlarmManager.RTC_WAKEUP,
				wakeUpTime.getTimeInMillis(), pendingIntent);
	}
 /**
  * True only when there is an active network and it is both available and connected.
  */
 private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && 
		   cm.getActiveNetworkInfo().isAvailable() && 
		   cm.getActiveNetworkInfo().isConnected();
	}

/**
 * Same reconnect sequence as connectionLost, but with no online check and no user-id publish.
 */
void onNetworkAvailable() {
	if(connectToMosquitoBroker()){
		subscribeToReservedTopic();
		bind( new ArrayList<>( unsubscribedTopics));
	}
}
 

////////////////////////////// Tools /////////////////////////////
	
	private static String generateClientId(  Context context) {
		return Installation.getInstallationId(context);
	}
	
	/**
	 * Listeners are called synchronously on the caller's thread. Two UNKNOWNREASON reports in a
	 * row notify only once.
	 */
	private void notifyConnectionState( MqttClientState connectionState) {
		if( connectionState!=this.connectionStatus){
			this.connectionStatus=connectionState;
			for (final MqttPushEventListener  mqttPushEventListener : mqttPushEventListeners) {
				mqttPushEventListener.onConnectionStateChanged(connectionState);
			}
		}
		
	}
	
	private void notifyPushArrived( MqttMessage mqttMessage) {
		for (final MqttPushEventListener  mqttPushEventListener : mqttPushEventListeners) {
			mqttPushEventListener.onPushMessageReceived(mqttMessage);
		}
	}
	
	private void notifyClientConnectedOnBroker( List<String> clientIds) {
		for (final MqttPushEventListener  mqttPushEventListener : mqttPushEventListeners) {
			mqttPushEventListener.onClientConnectedOnBroker(clientIds);
		}
	}
	
///////////////////////// Public API /////////////////////////////////////	
	
	


	public void pushToClient( MqttMessage mqttMessage, String receiverClientId) {
		// Uses the receiver's client id as the topic, which is the id each client's private topic
		// is built from.
		mqttClient.publish(receiverClientId,
                mqttMessage.getContent(), 
                mqttMessage.getQos(),
                mqttMessage.isRetains());
	}
	
	public void push( MqttMessage mqttMessage, MqttTopic mqttTopic) {
		mqttClient.publish(mqttTopic.getName(),
                mqttMessage.getContent(), 
                mqttMessage.getQos(),
                mqttMessage.isRetains());
	}
	
	/**
	 * Differs from push only by publishing to getHiearchyName instead of getName.
	 */
	public void pushUnderTopic( MqttMessage mqttMessage, MqttTopic mqttTopic) {
		mqttClient.publish(mqttTopic.getHiearchyName(),
                mqttMessage.getContent(), 
                mqttMessage.getQos(),
                mqttMessage.isRetains());
	}
	
	/**
	 * An exception on one topic stops publishing to the remaining ones.
	 */
	public void push( MqttMessage mqttMessage, MqttTopic ... mqttTopics) {
		for (MqttTopic mqttTopic : mqttTopics) {
			push(mqttMessage, mqttTopic);
		}
	}
	

	
	public void addPushListener(MqttPushEventListener mqttPushEventListener) {
		mqttPushEventListeners.add(mqttPushEventListener);
	}
	
	public void removePushListener(MqttPushEventListener mqttPushEventListener) {
		mqttPushEventListeners.remove(mqttPushEventListener);
	}

	public String getIdClient() {
		return idClient;
	}

	/**
	 * 23 characters is the MQTT 3.1 client identifier limit. The new id is used on the next
	 * connect, but privateTopic keeps the id set in init.
	 */
	public void setIdClient(String idClient) {
		if (idClient ==null || idClient.length() > 23) {
			throw new IllegalArgumentException("Client id length cannot be greater than 23 or null");
			
		}
		this.idClient = idClient;
	}

	public boolean isCleanOnStart() {
		return cleanOnStart;
	}

	public void setCleanOnStart(boolean cleanOnStart) {
		this.cleanOnStart = cleanOnStart;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		// The broker address is built with the port, at construction and again for a port set
		// before start.
		this.port = port;
		try {
			this.mqttClient = BaseAndroidClient.createMqttClient("tcp://" +  hostName + "@" + port);
			mqttClient.setMosquitoCallbackListener(callbackHandler);
		} catch (MosquitoException e) {
			e.printStackTrace();
			// On failure at construction mqttClient stays null, and startPush then does nothing.
			notifyConnectionState(MqttClientState.NOTCONNECTED_UNKNOWNREASON);
		}
	}
	
	/**
	 * Returns a snapshot copy, so later binds do not change it.
	 */
	public List<MqttTopic> getSubscribedTopics() {
		return new ArrayList<MqttTopic>(subscribedTopics);
	}
	
	/**
	 * Returns a new empty list on every call.
	 */
	public List<MqttTopic> getAvailableTopicOnBroker() {
		return new ArrayList<MqttTopic>();
	}
	
}
