/*
 * Drives a card reader attached through the headset jack, or through an EmvDevice session once
 * startSession has run, and reports every reader event to a ReaderListener. Most operations share
 * one path: checks on mode, headset and OTA state on the calling thread, then a worker thread that
 * waits for the firmware version, then either a call on emvSession when sessionActive is set or a
 * SecureFrame sent through the command queue. Replies come back through dispatchResponse,
 * handleResponse and the on* callbacks, and each callback posts to the listener on mainHandler.
 * Nearly all state is static and shared by every worker thread: the staged amount fields, the
 * 240-byte chunk buffers and their counter, the batch APDU lists and the flags that switch modes.
 * The constructor must run first, because it creates the queue, monitor, timer and headset
 * receiver that every other method uses.
 */
package com.ralnenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.ralnenor.CardReaderSdk.AutoConfigError;
import com.ralnenor.CardReaderSdk.BatteryStatus;
import com.ralnenor.CardReaderSdk.CardWaitEvent;
import com.ralnenor.CardReaderSdk.CheckAction;
import com.ralnenor.CardReaderSdk.CheckCardResult;
import com.ralnenor.CardReaderSdk.DeviceEvent;
import com.ralnenor.CardReaderSdk.DisplayTextEvent;
import com.ralnenor.CardReaderSdk.EncryptionKeySource;
import com.ralnenor.CardReaderSdk.EncryptionMethod;
import com.ralnenor.CardReaderSdk.EncryptionPaddingMethod;
import com.ralnenor.CardReaderSdk.KeyUsage;
import com.ralnenor.CardReaderSdk.NfcStatus;
import com.ralnenor.CardReaderSdk.OnlineResult;
import com.ralnenor.CardReaderSdk.ReaderError;
import com.ralnenor.CardReaderSdk.ReaderListener;
import com.ralnenor.CardReaderSdk.ReaderMode;
import com.ralnenor.CardReaderSdk.TerminalSetting;
import com.ralnenor.CardReaderSdk.TransactionResult;
import com.ralnenor.CardReaderSdk.TransactionType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The constructor resets nearly every static field and points ControllerState and
 * FrameCodec.engine at the new instance. A second instance therefore takes over the shared queue,
 * monitor, listener and headset receiver from the first. Only mode is per instance.
 */
class CardReaderController {
	/**
	 * Application context, used to register and unregister the headset receiver and to reach the
	 * audio service for volume changes.
	 */
	private static Context appContext;
	/**
	 * Stays NONE until startAudio or startAudioWithBytes moves it to AUDIO. Most operations report
	 * COMM_LINK_UNINITIALIZED while it is NONE. The headset receiver also ignores broadcasts in
	 * any mode other than AUDIO and NONE.
	 */
	private ReaderMode mode = ReaderMode.NONE;

	/**
	 * Created by the constructor with new Handler(), so it is tied to the looper of the
	 * constructing thread. Every listener callback and every volume retry is posted here, so the
	 * listener always runs on that thread.
	 */
	private static Handler mainHandler;
	private static CommandQueue commandQueue;
	private static AudioMonitor audioMonitor;
	private static ResponseTimer responseTimer;
	protected static ReaderListener listener;
	private static HeadsetPlugReceiver headsetReceiver;
	/**
	 * Non-null only between startSession and a teardown: headset unplug, releaseSession or
	 * stopDeviceSession. While sessionActive is set, operations call it instead of building
	 * frames.
	 */
	protected static EmvDevice emvSession;

	/**
	 * Null until the handshake in waitForFirmwareVersion completes or startAudioWithBytes supplies
	 * the bytes. startTransaction compares it byte by byte to choose a frame layout.
	 */
	protected static byte[] firmwareVersion;
	/**
	 * Switches every operation from the frame path to the emvSession path. Only startSession sets
	 * it. Unplug and releaseSession clear it.
	 */
	protected static boolean sessionActive;
	/**
	 * Raised by startSession under OTA. While it is set, stopAudio and releaseSession leave
	 * ControllerState alone, startCardStatusCheck and sendRawCommand send nothing, and
	 * onAutoConfigError resets the device instead of telling the listener.
	 */
	protected static boolean autoConfigRunning;
	protected static boolean skipOtaStop;
	/**
	 * Cleared by startAutoConfig and updated by onAutoConfigProgressUpdate, but only outside
	 * session mode.
	 */
	protected static double autoConfigProgress;

	/**
	 * Hex batch data decoded by sendBatchData. sendEncryptedChunk sends it in 240-byte blocks
	 * selected by blockIndex.
	 */
	private static byte[] pendingData;
	/**
	 * TLV bytes built by loadCapk. sendCapkChunk sends them in 240-byte blocks, and handleResponse
	 * sends the next block on each frame 104 reply.
	 */
	private static byte[] capkData;
	/**
	 * Shared by both chunk senders. It is zeroed before the first chunk and incremented as each
	 * chunk frame is built, so the frame carries a 1-based block number. For 500 bytes the blocks
	 * are 240, 240 and 20, numbered 1 to 3.
	 */
	private static int blockIndex;
	/**
	 * Last state given to setHeadsetState. The headset receiver raises onDevicePlugged and
	 * onDeviceUnplugged only while this is true.
	 */
	private static boolean headsetPlugged;
	/**
	 * Music volume read by the constructor and put back by releaseSession.
	 */
	private static int savedVolume;
	/**
	 * Set by cancelSession and cleared by sendCommand. While it is set, dispatchResponse and
	 * handleResponse drop every reply, so a cancel silences the reader until the next command goes
	 * out.
	 */
	private static boolean cancelled;
	/**
	 * Number of applications in the last onRequestSelectApplication. selectApplication uses it as
	 * an exclusive upper bound.
	 */
	private static int availableAppCount = -1;
	/**
	 * Set when the reader asks for an amount before one is staged, outside session mode. setAmount
	 * then sends the amount at once, and the frame paths that send an amount clear it.
	 */
	private static boolean setAmountPending;
	/**
	 * Staged amount as a decimal string. setAmount and startTransaction fill it, and each path
	 * that sends it resets it to "0".
	 */
	private static String amount = "0";
	protected static boolean otaMode;
	/**
	 * Set by a -16 status in handleResponse. sendCommand clears it, and so does the start of each
	 * handleResponse.
	 */
	protected static boolean awaitingNotification;
	/**
	 * Guards the firmware version handshake between waitForFirmwareVersion and its wakers.
	 */
	protected final static Object responseLock = new Object();

	protected static byte[] otaSignature				=				new byte[]{0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61};
	protected final static byte[] keyTagBytes			=				new byte[]{(byte) 0xE2, (byte) 0x98, (byte) 0xE2, (byte) 0x31};
	/**
	 * Row table given to startEmvLoadLog, keyed by position. The keys are sorted ascending to fix
	 * the send order. In session mode the whole table goes to emvSession at once.
	 */
	protected static Hashtable<Integer, String[]> tagTable;
	/**
	 * Values after the third in the row whose first value is "15". They are sent one by one by
	 * sendNextApdu after every row command has been answered.
	 */
	protected static String[] optionalTags;


	/**
	 * Collects the reply for each row key during a batch run and is handed to the listener when
	 * the run ends or a reply does not end in 9000.
	 */
	private static Hashtable<Integer, String> responseTable;

	private static String cashbackAmount = "0";
	private static String currencyCode = "";

	/**
	 * Row commands as hex strings, in sorted key order. commandIndex points at the one awaiting a
	 * reply, and tagIndexes maps each position back to its key.
	 */
	private static String[] commandList;
	private static int commandIndex;
	private static int[] tagIndexes;
	/**
	 * Position of the next optional tag to send. It advances on the worker thread as each tag
	 * frame is built.
	 */
	private static int scriptIndex;

	/**
	 * Set after a card-number request (frame 44) is accepted, switching onEmvCardDataResult to
	 * card-number output.
	 */
	private static boolean cardNumberRequested;

	/**
	 * Filters raw replies before the response timer sees them. After a cancel every reply is
	 * ignored. A reply to command 0x4e is dropped while the queue has a command at its head, that
	 * is while currentType is not -1. A reply the timer is not waiting for, or one with no data,
	 * clears the queue before it is tracked.
	 */
	protected static void dispatchResponse(SecureFrame resp) {
		if (cancelled)
			return;

		if (resp.getCommand() == 0x4e && commandQueue.currentType() != -1)
			return;

		if (responseTimer.currentCode() != resp.getCommand() || resp.getLength() == 0)
			commandQueue.clear();

		responseTimer.track(resp);
	}

	/**
	 * Null means no amount is staged. setAmount sets it, and each send clears it.
	 */
	private static TransactionType transactionType;

	/**
	 * These four NFC results are only logged and never reach the listener.
	 */
	protected static void onPowerOnNfcResult(boolean success, String atr, int atrLen) {
		Logger.log("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + success + ", response : " + atr + ", responseLength : " + atrLen);
	}

	protected static void onPowerOffNfcResult(boolean success) {
		Logger.log("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + success);
	}

	protected static void onNfcDataResult(NfcStatus status, String resp, int len) {
		Logger.log("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + status + ", data : " + resp + ", dataLength : " + len);
	}

	protected static void onFelicaCardDataResult(NfcStatus status, String result) {
		Logger.log("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + status + ", result : " + result);
	}

	/**
	 * Builds the amount block for frame 4 and for the -121 transaction frame: 6 bytes of amount, 6
	 * of cashback, the currency bytes, then one byte chosen by transaction type. Each amount is
	 * split at the point, the whole part is left-padded to 12 - dec digits, the fraction is
	 * right-padded to dec digits, and the 12 digits go through hexToBytes. With dec 2, "12.5"
	 * becomes "0000000012" plus "50" and then 6 bytes. A null type, or one not listed, writes
	 * nothing and gives an empty array.
	 */
	protected static byte[] buildTransactionData() {
		String amt = amount;
		String cash = cashbackAmount;
		String code = currencyCode;
		TransactionType type = transactionType;

		// Currencies missing from the table fall back to two decimal places. setAmount and
		// startTransaction reject such codes, so the fallback applies only to values staged some
		// other way.
		int dec = ValueConverter.decimalPlaces.containsKey(code) ? ValueConverter.decimalPlaces.get(code).intValue() : 2;
		int point = amt.indexOf(".");
		String fraction = "";
		if (point != -1)
		{
			fraction = amt.substring(point + 1);
			amt = amt.substring(0, point);
		}
		// A fraction longer than dec is kept whole. setAmount's pattern limits it to
		// dec digits, so the padded total stays at 12 digits.
		while (amt.length() < 12 - dec)
			amt = "0" + amt;

		while (fraction.length() < dec)
			fraction = fraction + "0";

		amt = amt + fraction;
		byte[] amount = FrameCodec.hexToBytes(amt);

		point = cash.indexOf(".");
		fraction = "";
		if (point != -1)
		{
			fraction = cash.substring(point + 1);
			cash = cash.substring(0, point);
		}
		while (cash.length() < 12 - dec)
			cash = "0" + cash;

		while (fraction.length() < dec)
			fraction = fraction + "0";

		cash = cash + fraction;
		byte[] cashback = FrameCodec.hexToBytes(cash);

		ByteArrayOutputStream transactionByteStream = new ByteArrayOutputStream();
		byte[] currency = FrameCodec.hexToBytes(code);

		// Each branch writes the same three fields and differs only in its final byte. INQUIRY is
		// the exception and writes 12 zero bytes in place of both amounts.
		if (type == TransactionType.GOODS) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(4);
		} else if (type == TransactionType.SERVICES) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(8);
		} else if (type == TransactionType.CASHBACK) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(2);
		} else if (type == TransactionType.INQUIRY) {
			transactionByteStream.write(new byte[6], 0, 6);
			transactionByteStream.write(new byte[6], 0, 6);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(6);
		} else if (type == TransactionType.TRANSFER) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(16);
		} else if (type == TransactionType.PAYMENT) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(18);
		} else if (type == TransactionType.REFUND) {
			transactionByteStream.write(amount, 0, amount.length);
			transactionByteStream.write(cashback, 0, cashback.length);
			transactionByteStream.write(currency, 0, currency.length);
			transactionByteStream.write(20);
		}

		return transactionByteStream.toByteArray();
	}

	/**
	 * Compares unsigned bytes over the length of a only, so b must be at least as long as a. A
	 * null a sorts below everything, so with no firmware version startTransaction always takes its
	 * first, shortest frame.
	 */
	protected static int compareBytes(byte[] a, byte[] b)
	{
		if (a == null)
			return -1;

		for (int i = 0; i < a.length; i++) {
			if ((a[i] & 0xFF) > (b[i] & 0xFF))
				return 1;
			if ((a[i] & 0xFF) < (b[i] & 0xFF))
				return -1;
		}
		return 0;
	}

	/**
	 * Reapplies ControllerState settings and reacts only to what changed: a new audio mode
	 * refreshes the monitor, and a new headset mode resets the queue. The null checks matter
	 * because the constructor calls this before the queue and monitor exist.
	 */
	private static void refreshAudioState(boolean forceResend) {
		int oldAudioMode = ControllerState.audioMode;
		boolean oldHeadsetMode = ControllerState.headsetMode;
		ControllerState.applySettings(forceResend);
		if ((audioMonitor != null) && (oldAudioMode != ControllerState.audioMode))
			audioMonitor.refresh();
		if ((commandQueue != null) && (oldHeadsetMode != ControllerState.headsetMode))
			commandQueue.reset();
	}

	/**
	 * headsetReceiver is null only after releaseSession. Any later call outside session mode
	 * throws here and drops mode to NONE.
	 */
	private void ensureSwipeController() {
		if (headsetReceiver == null) {
			this.mode = ReaderMode.NONE;
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}

	/**
	 * Order matters here. The audio settings are applied before the queue, monitor and timer
	 * exist, and the headset receiver is registered last, so no broadcast reaches a half-built
	 * controller.
	 */
	protected CardReaderController(Context context, ReaderListener listener) {
		appContext = context.getApplicationContext();
		CardReaderController.listener = listener;

		refreshAudioState(false);

		Logger.init();

		// FrameCodec and ControllerState get a reference to this instance so that they can call
		// back into it.
		FrameCodec.engine = this;

		mainHandler = new Handler();

		commandQueue = new CommandQueue(this, context);

		audioMonitor = new AudioMonitor(this);

		responseTimer = new ResponseTimer(this);

		firmwareVersion = null;

		sessionActive = false;

		autoConfigRunning = false;

		autoConfigProgress = 0.0D;

		cancelled = false;

		headsetPlugged = false;

		availableAppCount = -1;

		setAmountPending = false;

		amount = "";

		cashbackAmount = "";

		currencyCode = "";

		transactionType = null;

		pendingData = null;

		blockIndex = 0;

		otaMode = false;

		awaitingNotification = false;

		tagTable = null;
		optionalTags = null;

		tagIndexes = null;
		commandList = null;
		commandIndex = 0;
		scriptIndex = 0;
		responseTable = null;

		cardNumberRequested = false;

		ControllerState.controller = this;
		ControllerState.queue = commandQueue;
		ControllerState.monitor = audioMonitor;
		ControllerState.context = context;

		// A receiver left over from an earlier instance is unregistered first, so only one is ever
		// registered through this class. Failures are ignored.
		if (headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception localException) {
			}
		}
		// The volume captured here is restored by releaseSession.
		savedVolume = ((AudioManager)appContext.getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetReceiver = new HeadsetPlugReceiver(this);
		appContext.registerReceiver(headsetReceiver, filter);
		return;
	}

	/**
	 * Tracks the wired headset state from HEADSET_PLUG broadcasts. connected needs both a nonzero
	 * state and a nonzero microphone extra, so plain headphones count as no reader. received
	 * records that at least one broadcast has arrived, and setHeadsetState checks it before
	 * changing the volume.
	 */
	final class HeadsetPlugReceiver extends BroadcastReceiver {
		private boolean connected = false;

		private boolean received = false;
		private CardReaderController controller;

		private HeadsetPlugReceiver(CardReaderController controller)
		{
			this.controller = controller;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Ignored in any mode but AUDIO and NONE, so the headset jack does not disturb another
			// transport.
			if ((controller.getMode() != ReaderMode.AUDIO) && (controller.getMode() != ReaderMode.NONE))
				return;
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				this.received = true;
				int headsetPlugged = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");

				this.connected = ((headsetPlugged != 0) && (microphone != 0));

				final AudioManager audio = (AudioManager)context.getSystemService("audio");

				// On connect the settings are reapplied, the listener is told only if
				// setHeadsetState marked the reader as plugged, the audio monitor is restarted on
				// a fixed list of models, and the volume is raised.
				if (this.connected) {
					CardReaderController.this.refreshAudioState(false);

					if (CardReaderController.headsetPlugged)
						controller.onDevicePlugged();
					// On these models a running monitor is stopped, paused for 200 ms and started
					// again. A failed restart is ignored and leaves the monitor stopped.
					if ((Build.MODEL.equalsIgnoreCase("DROID Pro")) || (Build.MODEL.equalsIgnoreCase("DROID2")) || (Build.MODEL.equalsIgnoreCase("DROIDX")) || (Build.MODEL.equalsIgnoreCase("MB612")) || (Build.MODEL.equalsIgnoreCase("ME525+")))
					{
						if (audioMonitor.isActive()) {
							audioMonitor.stop();
							try {
								Thread.sleep(200L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								audioMonitor.start();
							} catch (Exception localException1) {
							}
						}
					}
					adjustVolume();
				} else {
					if (CardReaderController.headsetPlugged) {
						controller.onDeviceUnplugged();
					}

					// On unplug a live session is torn down. If it was an audio session, mode goes
					// to NONE first because startAudio only starts from NONE.
					if (CardReaderController.sessionActive) {
						EmvDevice.DeviceMode prev = CardReaderController.emvSession.getDeviceMode();
						CardReaderController.sessionActive = false;
						CardReaderController.emvSession.stopAudioSession();
						CardReaderController.emvSession.release();
						CardReaderController.emvSession = null;

						if (prev == EmvDevice.DeviceMode.AUDIO) {
							CardReaderController.this.resetMode();
							CardReaderController.this.startAudio();
						}
					}

					// Clearing the version makes the next operation request a fresh one through
					// waitForFirmwareVersion.
					CardReaderController.firmwareVersion = null;
					// cancelSession sets cancelled, so replies to commands still in flight are
					// ignored until the next send.
					CardReaderController.this.cancelSession();
					// The output volume is zeroed after 300 ms in the delayed variant and at once
					// otherwise. The one model that adjustVolume holds at 0 is set to maximum here
					// instead.
					if (ControllerState.useDelayedVolume) {
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
							}
						}).start();
					} else if (Build.MODEL.equalsIgnoreCase("vivo S11t"))
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					else {
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
					if (ControllerState.otaEnabled) {
						ControllerState.reset();
					}
				}
			}
		}
	}

	/**
	 * Sets music volume to the maximum minus volumeStep; with a maximum of 15 and a step of 2 that
	 * is 13. If the read-back differs, it retries once through mainHandler with FLAG_SHOW_UI. The
	 * delayed variant waits 300 ms, one model is held at 0, and another is zeroed before being
	 * raised.
	 */
	private void adjustVolume()
	{
		final AudioManager audio = (AudioManager)appContext.getSystemService("audio");

		// This model is zeroed first and then falls through to the general branch, which raises
		// it.
		if (android.os.Build.MODEL.equalsIgnoreCase("MI 1SC"))
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		if (ControllerState.useDelayedVolume) {
			// The read-back runs inside the delayed runnable. A mismatch triggers one retry with
			// FLAG_SHOW_UI and is not checked again.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep, 0);
					if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep)
						mainHandler.post(new Runnable() {
							public void run() {
								audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep, AudioManager.FLAG_SHOW_UI);
							}
						});
				}
			}
			, 300L);
		}
		else if (android.os.Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0)
				mainHandler.post(new Runnable() {
					public void run() {
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
					}
				});
		}
		else {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep, 0);
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep)
				mainHandler.post(new Runnable() {
					public void run() {
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerState.volumeStep, AudioManager.FLAG_SHOW_UI);
					}
				});
		}
	}

	/**
	 * Each send resets the monitor's retry count and clears awaitingNotification and cancelled, so
	 * a cancelled controller handles replies again from here. The return value is whether the
	 * queue accepted the frame, and every caller reports DEVICE_BUSY when it is false.
	 */
	protected static boolean sendCommand(SecureFrame cmd)
	{
		audioMonitor.retryCount = 0;
		awaitingNotification = false;
		cancelled = false;
		return commandQueue.send(cmd);
	}

	/**
	 * Both enqueue a ResponseCommand for the given command. They differ only in the status byte, 0
	 * or -14.
	 */
	protected static void sendSimpleCommand(byte cmd) {
		commandQueue.add(new ResponseCommand(cmd, (byte)0));
	}

	protected static void sendSimpleCommandAlt(byte cmd) {
		commandQueue.add(new ResponseCommand(cmd, (byte)-14));
	}

	protected static void noOp() {
	}

	protected static void traceOutgoing() {
	}

	/**
	 * The order of the checks decides which statuses act. A cancel drops everything. Under OTA
	 * only -12 does anything, and it removes the current command. After that each status gets its
	 * own branch, and most of them end by queuing the reply.
	 */
	protected void handleResponse(ResponseCommand resp)
	{
		awaitingNotification = false;
		if (cancelled)
			return;
		if (ControllerState.otaEnabled) {
			if (resp.getStatus() == -12)
				commandQueue.removeCurrent();
			return;
		}

		// -16 only marks that a notification is awaited. The reply is not queued.
		if (resp.getStatus() == -16)
		{
			awaitingNotification = true;
			return;
		}

		// -14 removes the current command, and the reply is not queued.
		if (resp.getStatus() == -14) {
			commandQueue.removeCurrent();
			return;
		}

		// A -15 before any version is known stores a constant three-byte version, queues the
		// response and wakes the waiter, so waitForFirmwareVersion returns true and the pending
		// operation goes ahead.
		if (resp.getStatus() == -15) {
			if (firmwareVersion == null) {
				commandQueue.add(resp);
				firmwareVersion = FrameCodec.hexToBytes("000000");

				synchronized (responseLock) {
					responseLock.notify();
				}
				return;
			}

			// Once a version is set, -15 reports CMD_NOT_AVAILABLE only when it answers the command
			// at the head of the queue; otherwise it is dropped.
			if (commandQueue.currentType() != resp.getCommand())
				return;

			onError(ReaderError.CMD_NOT_AVAILABLE, "");
		} else if (resp.getStatus() == -13)
			onError(ReaderError.TIMEOUT, "");
		else if (resp.getStatus() == -12)
			return;
		else if (resp.getStatus() == -11) {
			onBatteryLow(BatteryStatus.LOW);
			commandQueue.add(resp);
			if (resp.getCommand() == 122)
				onWaitingForCard(CardWaitEvent.SWIPE_OR_INSERT);
			else if (resp.getCommand() == 126)
				onCancelCheckCardResult(true);
			else if (resp.getCommand() == 104)
				sendCapkChunk();
			return;
		}
		else if (resp.getStatus() == -10) {
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
		}
		else if (resp.getCommand() == 122)
			onWaitingForCard(CardWaitEvent.SWIPE_OR_INSERT);
		else if (resp.getCommand() == 126)
			onCancelCheckCardResult(true);
		else if (resp.getCommand() == 104) {
			sendCapkChunk();
		}

		commandQueue.add(resp);
	}

	/**
	 * Answers the reader's amount request with frame 4 carrying buildTransactionData. It checks
	 * the headset and OTA state but not mode. The staged fields and setAmountPending are cleared
	 * after the send whatever its result, so a later request goes back to the listener.
	 */
	private void startAmountTransaction()
	{
		if (!headsetReceiver.connected) {
			onNoDeviceDetected();
			return;
		}

		if (ControllerState.otaEnabled) {
			onError(ReaderError.DEVICE_BUSY, "");
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;

				byte[] data = buildTransactionData();

				CardReaderController.sendCommand(new SecureFrame((byte)4, data));

				CardReaderController.amount = "0";
				CardReaderController.cashbackAmount = "0";
				CardReaderController.transactionType = null;
				CardReaderController.currencyCode = "";
				CardReaderController.setAmountPending = false;
			}
		}).start();
	}

	/**
	 * The chunk is copied on the calling thread from blockIndex before the worker starts. With 500
	 * bytes, blockIndex 2 gives 480 + 240 > 500 and so 20 bytes, and blockIndex 3 gives a negative
	 * count and returns. handleResponse chains only frame 104, so each further batch chunk needs
	 * another call to this method.
	 */
	protected final void sendEncryptedChunk(final Hashtable<String, Object> parameter) {
		int toCopy = 240;
		if (240 * blockIndex + 240 > pendingData.length)
			toCopy = pendingData.length - 240 * blockIndex;

		if (toCopy <= 0) {
			return;
		}
		final byte[] toSend = new byte[toCopy];
		System.arraycopy(pendingData, 240 * blockIndex, toSend, 0, toCopy);

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive)
				{
					// In session mode the whole pendingData goes to emvSession in one call and the
					// chunking is not used.
					if (parameter == null)
					{
						Hashtable<String, Object> data = new Hashtable();
						data.put("data", pendingData);
						emvSession.sendEncryptedData(data);
					}
					else {
						try
						{
							if (parameter.containsKey("encryptionMethod")) {
								parameter.put("encryptionMethod", ValueConverter.convertEncryptionMethod((EncryptionMethod)parameter.get("encryptionMethod")));
							}

							if (parameter.containsKey("encryptionKeySource")) {
								parameter.put("encryptionKeySource", ValueConverter.convertKeySource((EncryptionKeySource)parameter.get("encryptionKeySource")));
							}

							if (parameter.containsKey("encryptionPaddingMethod")) {
								parameter.put("encryptionPaddingMethod", ValueConverter.convertPaddingMethod((EncryptionPaddingMethod)parameter.get("encryptionPaddingMethod")));
							}

							if (parameter.containsKey("keyUsage")) {
								parameter.put("keyUsage", ValueConverter.convertKeyUsage((KeyUsage)parameter.get("keyUsage")));
							}

							emvSession.sendEncryptedData(parameter);
						} catch (Exception e) {
							e.printStackTrace();
							onError(ReaderError.INPUT_INVALID, "");
							return;
						}
					}
					return;
				}
				// Frame 66 layout: header, total block count, 1-based block number, then the
				// chunk. For 500 bytes the count is ceil(500 / 240) = 3.
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				command.write((int)Math.ceil(pendingData.length / 240.0D));
				command.write(++CardReaderController.blockIndex);
				command.write(toSend, 0, toSend.length);
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)66, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Same chunk arithmetic as sendEncryptedChunk, applied to capkData. The first call comes from
	 * loadCapk and the rest come from handleResponse. In session mode CAPKs go through
	 * emvSession.loadCapk, so this path reports CMD_NOT_AVAILABLE.
	 */
	protected final void sendCapkChunk() {
		int toCopy = 240;
		if (240 * blockIndex + 240 > capkData.length)
			toCopy = capkData.length - 240 * blockIndex;

		if (toCopy <= 0) {
			return;
		}
		final byte[] toSend = new byte[toCopy];
		System.arraycopy(capkData, 240 * blockIndex, toSend, 0, toCopy);

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					onError(ReaderError.CMD_NOT_AVAILABLE, "");
					return;
				}
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				command.write((int)Math.ceil(capkData.length / 240.0D));
				command.write(++CardReaderController.blockIndex);
				command.write(toSend, 0, toSend.length);
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)104, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Blocks the calling thread until a firmware version is known, which is why every caller runs
	 * it on a new thread. With no version it sends frame 80 carrying header, 0 and -6, then waits
	 * on responseLock with no timeout. It is woken by setFirmwareVersion, by a -15 status in
	 * handleResponse, or by a COMM_ERROR in onError. Only the COMM_ERROR case leaves
	 * firmwareVersion null, which makes this return false. Once a version is set no request is
	 * sent until the version is cleared again, as on headset unplug.
	 */
	protected final boolean waitForFirmwareVersion()
	{
		if (firmwareVersion == null) {
			byte[] data = new byte[3];
			data[0] = ControllerState.commandHeader;
			data[2] = -6;

			// If the queue refuses the version request, DEVICE_BUSY is reported and no wait
			// begins, because nothing would arrive to wake the waiter.
			if (!CardReaderController.sendCommand(new SecureFrame((byte)80, data))) {
				onError(ReaderError.DEVICE_BUSY, "");
				return false;
			}

			synchronized (responseLock) {
				try {
					// An interrupt is swallowed; the result still depends only on whether
					// firmwareVersion got set.
					if (firmwareVersion == null) responseLock.wait();
				} catch (InterruptedException localInterruptedException) {
				}
			}
		}
		return firmwareVersion != null;
	}

	/**
	 * The version is stored before the settings refresh and the wake-up, so the woken thread finds
	 * it non-null and goes ahead.
	 */
	protected final void setFirmwareVersion(byte[] version)
	{
		firmwareVersion = version;

		refreshAudioState(false);

		synchronized (responseLock) {
			responseLock.notify();
		}
	}

	/**
	 * Like most callbacks below, this logs and then posts to the listener on mainHandler, so the
	 * listener runs on the constructor's thread whatever thread delivered the event.
	 */
	protected final void onWaitingForCard(final CardWaitEvent checkCardMode) {
		Logger.log("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onWaitingForCard(checkCardMode);
			}
		});
	}

	protected final void onOnlineDataDetected() {
		Logger.log("[EmvSwipe] [onOnlineProcessDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onOnlineProcessDataDetected();
			}
		});
	}

	protected final void onBatchDataDetected() {
		Logger.log("[EmvSwipe] [onBatchDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onBatchDataAvailable();
			}
		});
	}

	protected final void onReversalDataDetected() {
		Logger.log("[EmvSwipe] [onReversalDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReversalDataAvailable();
			}
		});
	}

	/**
	 * Forwards through onCheckCardResult with no decode data.
	 */
	protected final void onReturnCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		onCheckCardResult(cardStatus, null);
	}

	protected final void onEncryptPinResult(final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnEncryptPinResult] data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEncryptPinData(data);
			}
		});
	}

	protected final void onEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected final void onCheckCardResult(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + cardStatus + ", decodeData : " + decodeData);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	protected final void onCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * Forwards with an empty KSN.
	 */
	protected final void onStartEmvResult(final DeviceEvent result)
	{
		Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
		onStartEmvResultWithKsn(result, "");
	}

	protected final void onStartEmvResultWithKsn(final DeviceEvent result, final String ksn) {
		Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + result + ", ksn : " + ksn);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnStartEmvResult(result, ksn);
			}
		});
	}

	/**
	 * Under OTA the device info answers an OTA power-on check: the queue is cleared,
	 * ControllerState is told the device is on, and the listener hears nothing.
	 */
	protected final void onDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		Logger.log("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

		if (ControllerState.otaEnabled) {
			commandQueue.clear();
			ControllerState.setDeviceOn(true);
			return;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnDeviceInfo(deviceInfoTable);
			}
		});
	}

	protected final void onCapkList(final List<CapkEntry> capkList) {
		Logger.log("[EmvSwipe] [onReturnCAPKList] capkList : " + capkList);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnCapkList(capkList);
			}
		});
	}

	protected final void onCapkDetail(final CapkEntry capk) {
		Logger.log("[EmvSwipe] [onReturnCAPKDetail] capk : " + capk);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnCapkDetail(capk);
			}
		});
	}

	protected final void onCapkLocation(final String location) {
		Logger.log("[EmvSwipe] [onReturnCAPKLocation] location : " + location);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnCapkLocation(location);
			}
		});
	}

	protected final void onUpdateCapkResult(final boolean isSuccess) {
		Logger.log("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnUpdateCapkResult(isSuccess);
			}
		});
	}

	protected final void onEmvReportList(final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnEmvReportList] data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvReportList(data);
			}
		});
	}

	protected final void onEmvReportTlv(final String report) {
		Logger.log("[EmvSwipe] [onReturnEmvReport] tlv : " + report);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvReport(report);
			}
		});
	}

	protected final void onTransactionResult(final TransactionResult transResult, final Hashtable<String, String> decodeData) {
		Logger.log("[EmvSwipe] [onReturnTransactionResult] transResult : " + transResult + ", data : " + decodeData);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnTransactionResult(transResult, decodeData);
			}
		});
	}

	protected final void onBatchDataTlv(final String tlv) {
		Logger.log("[EmvSwipe] [onReturnBatchData] tlv : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnBatchData(tlv);
			}
		});
	}

	protected final void onTransactionLog(final String tlv) {
		Logger.log("[EmvSwipe] [onReturnTransactionLog] + tlv : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnTransactionLog(tlv);
			}
		});
	}

	protected final void onReversalDataTlv(final String tlv) {
		Logger.log("[EmvSwipe] [onReturnReversalData] tlv : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnReversalData(tlv);
			}
		});
	}

	protected final void onPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLen) {
		Logger.log("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLen);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLen);
			}
		});
	}

	protected final void onPowerOffIccResult(final boolean isSuccess) {
		Logger.log("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected final void onApduResult(final boolean isSuccess, final String apdu, final int apduLength) {
		Logger.log("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnApduResult(isSuccess, apdu, apduLength);
			}
		});
	}

	protected final void onApduResultWithPkcs7Padding(final boolean isSuccess, final String apdu) {
		Logger.log("[EmvSwipe] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess + ", apdu : " + apdu);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnApduResultWithPkcs7Padding(isSuccess, apdu);
			}
		});
	}

	protected final void onViposExchangeApduResult(final String apdu) {
		Logger.log("[EmvSwipe] [onReturnViposExchangeApduResult] apdu : " + apdu);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnViposExchangeApduResult(apdu);
			}
		});
	}

	protected final void onViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
		Logger.log("[EmvSwipe] [onReturnViposBatchExchangeApduResult] data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnViposBatchExchangeApduResult(data);
			}
		});
	}

	protected final void onEmvCardBalance(final boolean isSuccess, final String tlv) {
		Logger.log("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ", tlv : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvCardBalance(isSuccess, tlv);
			}
		});
	}

	protected final void onEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.log("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
		// Without a prior frame 44 request the raw TLV is passed on. After one, the TLV is decoded
		// on the main thread and only a masked number is given.
		if (!cardNumberRequested) {
			mainHandler.post(new Runnable() {
				public void run() {
					CardReaderController.listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		}
		else {
			mainHandler.post(new Runnable() {
				public void run() {
					if (!isSuccess) {
						CardReaderController.listener.onReturnEmvCardNumber("");
						return;
					}

					Hashtable<String, String> data = CardReaderController.decodeTlv(tlv);
					String pan = data.get("maskedPAN");
					if (pan == null)
						pan = "";

					// f and F digits become X and trailing X are cut. "1234FFFF5678FF" becomes
					// "1234XXXX5678XX" and then "1234XXXX5678". A failed result or a missing
					// maskedPAN gives an empty string.
					pan = pan.replaceAll("f", "X").replaceAll("F", "X");
					while (pan.endsWith("X"))
						pan = pan.substring(0, pan.length() - 1);

					CardReaderController.listener.onReturnEmvCardNumber(pan);
				}
			});
		}
	}

	protected final void onEmvCardNumber(final String cardNumber) {
		Logger.log("[EmvSwipe] [onReturnEmvCardNumber] cardNumber : " + cardNumber);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvCardNumber(cardNumber);
			}
		});
	}

	protected final void onEmvLoadLog(final String[] loadLogs) {
		Logger.log("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvLoadLog(loadLogs);
			}
		});
	}

	protected final void onEmvTransactionLog(final String[] transactionLogs) {
		Logger.log("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnEmvTransactionLog(transactionLogs);
			}
		});
	}

	protected final void onNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		});
	}

	protected final void onNfcDetectCardResult(final Hashtable<String, Object> dataTable) {
		Logger.log("[EmvSwipe] [onReturnNfcDetectCardResult] data : " + dataTable);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnNfcDetectCardResult(dataTable);
			}
		});
	}

	protected final void onKsnResult(final Hashtable<String, String> ksnTable) {
		Logger.log("[EmvSwipe] [onReturnKsn] ksnTable : " + ksnTable);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnKsn(ksnTable);
			}
		});
	}

	protected final void onTerminalSettingStatus(final TerminalSetting terminalSettingStatus) {
		Logger.log("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	protected final void onReadTerminalSettingResult(final TerminalSetting terminalSettingStatus, final String value) {
		Logger.log("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
			}
		});
	}

	/**
	 * Delivered only when the listener implements KeyManagementListener.Callback. The success flag
	 * and data are not passed on.
	 */
	protected final void onInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				if ((CardReaderController.listener instanceof KeyManagementListener.Callback)) {
					KeyManagementListener.Callback listener = (KeyManagementListener.Callback)CardReaderController.listener;
					listener.onMasterKeyInjected();
				}
			}
		});
	}

	/**
	 * Like the master key result, this reaches only a KeyManagementListener.Callback and passes
	 * neither the flag nor the data.
	 */
	protected final void onKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				if ((CardReaderController.listener instanceof KeyManagementListener.Callback)) {
					KeyManagementListener.Callback listener = (KeyManagementListener.Callback)CardReaderController.listener;
					listener.onKeyExchanged();
				}
			}
		});
	}

	protected final void onIntegrityCheckResult(final boolean isSuccess) {
		Logger.log("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				if ((CardReaderController.listener instanceof KeyManagementListener.Callback)) {
					KeyManagementListener.Callback listener = (KeyManagementListener.Callback)CardReaderController.listener;
					listener.onIntegrityChecked();
				}
			}
		});
	}

	/**
	 * The count is stored before posting, so selectApplication can check indexes as soon as this
	 * returns.
	 */
	protected final void onRequestSelectApplication(final ArrayList<String> appList) {
		Logger.log("[EmvSwipe] [onRequestSelectApplication] appList : " + appList);
		availableAppCount = appList.size();
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestSelectApplication(appList);
			}
		});
	}

	/**
	 * With an amount already staged, the reader is answered directly and the listener is not
	 * asked. Otherwise, outside session mode, the request is remembered so setAmount
	 * can answer it later.
	 */
	protected final void onRequestSetAmount() {
		Logger.log("[EmvSwipe] [onRequestSetAmount]");
		if (transactionType != null) {
			startAmountTransaction();
			return;
		}

		// Session mode does not need the flag, because setAmount there hands the amount straight
		// to emvSession.
		if (!sessionActive) {
			setAmountPending = true;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestSetAmount();
			}
		});
	}

	protected final void onRequestPinEntry() {
		Logger.log("[EmvSwipe] [onRequestPinEntry]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestPinEntry();
			}
		});
	}

	protected final void onRequestVerifyID(final String pinVerifyId) {
		Logger.log("[EmvSwipe] [onRequestVerifyID] tlv : " + pinVerifyId);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestVerifyId(pinVerifyId);
			}
		});
	}

	protected final void onRequestCheckServerConnectivity() {
		Logger.log("[EmvSwipe] [onRequestCheckServerConnectivity]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestCheckServerConnectivity();
			}
		});
	}

	protected final void onRequestOnlineProcess(final String tlv) {
		Logger.log("[EmvSwipe] [onRequestOnlineProcess] tlv : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				// Logs are flushed on the main thread just before the online request reaches the
				// listener.
				Logger.flush();
				CardReaderController.listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	protected final void onRequestTerminalTime() {
		Logger.log("[EmvSwipe] [onRequestTerminalTime]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestTerminalTime();
			}
		});
	}

	protected final void onRequestDisplayText(final DisplayTextEvent displayText) {
		Logger.log("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
		// These two events are logged but never forwarded.
		if ((displayText == DisplayTextEvent.ENTER_AMOUNT) || (displayText == DisplayTextEvent.ENTER_PIN))
		{
			return;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestDisplayText(displayText);
			}
		});
	}

	protected final void onRequestClearDisplay() {
		Logger.log("[EmvSwipe] [onRequestClearDisplay]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestClearDisplay();
			}
		});
	}

	protected final void onRequestReferProcess(final String referData) {
		Logger.log("[EmvSwipe] [onRequestReferProcess] pan : " + referData);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestReferral(referData);
			}
		});
	}

	protected final void onRequestAdviceProcess(final String tlv) {
		Logger.log("[EmvSwipe] [onRequestAdviceProcess] resultTable : " + tlv);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestAdvice(tlv);
			}
		});
	}

	protected final void onRequestFinalConfirm() {
		Logger.log("[EmvSwipe] [onRequestFinalConfirm]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onRequestFinalConfirm();
			}
		});
	}

	protected final void onAutoConfigProgressUpdate(final double progress) {
		Logger.log("[EmvSwipe] [onAutoConfigProgressUpdate] percentage : " + progress);
		// Progress is stored only outside session mode, though the listener gets it in both modes.
		if (!sessionActive) {
			autoConfigProgress = progress;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onAutoConfigProgressUpdate(progress);
			}
		});
	}

	protected final void onAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSetting) {
		Logger.log("[EmvSwipe] [onAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSetting);

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onAutoConfigCompleted(isDefaultSettings, autoConfigSetting);
			}
		});
	}

	protected final void onAutoConfigError(final AutoConfigError autoConfigError) {
		Logger.log("[EmvSwipe] [onAutoConfigError] autoConfigError : " + autoConfigError);
		// During an auto-config run, an error resets the device through emvSession and clears the
		// flag, and the listener is not told. emvSession must exist at that point.
		if (autoConfigRunning)
		{
			autoConfigRunning = false;
			emvSession.resetDevice();
			return;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onAutoConfigError(autoConfigError);
			}
		});
	}

	protected final void onBatteryLow(final BatteryStatus batteryStatus) {
		Logger.log("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onBatteryLow(batteryStatus);
			}
		});
	}

	protected final void onNoDeviceDetected() {
		Logger.log("[EmvSwipe] [onNoDeviceDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onNoDeviceDetected();
			}
		});
	}

	protected final void onDevicePlugged() {
		Logger.log("[EmvSwipe] [onDevicePlugged]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onDevicePlugged();
			}
		});
	}

	/**
	 * The OTA controller is told first and any Throwable from it is ignored. The queue is then
	 * cleared before the listener hears of the unplug.
	 */
	protected final void onDeviceUnplugged() {
		Logger.log("[EmvSwipe] [onDeviceUnplugged]");
		try
		{
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		}
		catch (Throwable localThrowable) {
		}
		commandQueue.clear();

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onDeviceUnplugged();
			}
		});
	}

	protected final void onDeviceHere(final boolean isHere) {
		Logger.log("[EmvSwipe] [onDeviceHere] isHere : " + isHere);
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onDeviceHere(isHere);
			}
		});
	}

	/**
	 * COMM_ERROR clears the queue and wakes waitForFirmwareVersion, which returns false unless a
	 * version already exists. Several errors are passed on to the OTA controller. getInstance may
	 * throw, and any Throwable from it is ignored. The listener is always notified on the main
	 * handler.
	 */
	protected final void onError(final ReaderError errorState, final String errorMessage)
	{
		Logger.log("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
		if (errorState == ReaderError.COMM_ERROR) {
			commandQueue.clear();
			synchronized (responseLock) {
				responseLock.notify();
			}
		}
		// CMD_NOT_AVAILABLE and TIMEOUT send their own messages to the OTA controller, and the
		// errors in this group send an empty one.
		if ((errorState == ReaderError.COMM_ERROR) || (errorState == ReaderError.CRC_ERROR) || (errorState == ReaderError.DEVICE_BUSY) || (errorState == ReaderError.INPUT_INVALID) || (errorState == ReaderError.UNKNOWN))
		{
			try

			{
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			}
			catch (Throwable localThrowable)
			{
			}
		}
		if (errorState == ReaderError.CMD_NOT_AVAILABLE) {
			try
			{
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			}
			catch (Throwable localThrowable1)
			{
			}
		}

		if (errorState == ReaderError.TIMEOUT)
			try
			{
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			}
			catch (Throwable localThrowable2)
			{
			}
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onError(errorState, errorMessage);
			}
		});
	}

	/**
	 * Under OTA a power-down is reported to ControllerState as device off and not to the listener.
	 */
	protected final void onPowerDown()
	{
		Logger.log("[EmvSwipe] [onPowerDown]");

		if (ControllerState.otaEnabled) {
			ControllerState.setDeviceOn(false);
			return;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onPowerDown();
			}
		});
	}

	protected final void onUsbConnected() {
		Logger.log("[EmvSwipe] [onUsbConnected]");
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onUsbConnected();
			}
		});
	}

	/**
	 * The OTA controller gets a fixed message before the listener is told.
	 */
	protected final void onUsbDisconnected() {
		Logger.log("[EmvSwipe] [onUsbDisconnected]");
		try
		{
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
		}
		catch (Throwable localThrowable1)
		{
		}
		mainHandler.post(new Runnable() {
			public void run() {
				CardReaderController.listener.onUsbDisconnected();
			}
		});
	}

	/**
	 * Most operations below share this gate. Mode NONE gives COMM_LINK_UNINITIALIZED. Outside
	 * session mode, ensureSwipeController runs first and throws after releaseSession. Then no
	 * connected headset gives onNoDeviceDetected, and an OTA in progress gives DEVICE_BUSY. The
	 * work then moves to a new thread because waitForFirmwareVersion blocks, and a command the
	 * queue refuses is reported as DEVICE_BUSY.
	 */
	protected final void startCardSwipe() {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					Hashtable<String, Object> parameter = new Hashtable();
					// The session path always asks for swipe or insert. The frame path sends frame
					// 122 with only the header, and its reply makes handleResponse raise
					// onWaitingForCard.
					parameter.put("checkCardMode", EmvDevice.CheckMode.SWIPE_OR_INSERT);
					emvSession.startCheckCardWithOptions(parameter);
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)122, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Parses the card mode before the headset checks, so bad input reports INPUT_INVALID even when
	 * no reader is connected. A CardWaitEvent is converted, and a null result is rejected. Strings
	 * must use the names checked below, which differ from those startTransaction accepts. With no
	 * checkCardMode key the mode is SWIPE_OR_INSERT.
	 */
	protected final void startCardCheck(final Hashtable<String, Object> parameter) {
		EmvDevice.CheckMode checkCardMode;
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (parameter.containsKey("checkCardMode")) {
			Object temp = parameter.get("checkCardMode");
			if ((temp instanceof CardWaitEvent)) {
				checkCardMode = ValueConverter.convertCheckMode((CardWaitEvent)temp);
				if (checkCardMode == null) {
					onError(ReaderError.INPUT_INVALID, "");
					return;
				}
			}
			else if ((temp instanceof String)) {
				if (((String)temp).equals("SWIPE")) {
					checkCardMode = EmvDevice.CheckMode.SWIPE;
				}
				else if (((String)temp).equals("INSERT")) {
					checkCardMode = EmvDevice.CheckMode.INSERT;
				}
				else if (((String)temp).equals("TAP")) {
					checkCardMode = EmvDevice.CheckMode.TAP;
				}
				else if (((String)temp).equals("SWIPE_INSERT")) {
					checkCardMode = EmvDevice.CheckMode.SWIPE_OR_INSERT;
				}
				else if (((String)temp).equals("SWIPE_TAP")) {
					checkCardMode = EmvDevice.CheckMode.SWIPE_OR_TAP;
				}
				else if (((String)temp).equals("INSERT_TAP")) {
					checkCardMode = EmvDevice.CheckMode.INSERT_OR_TAP;
				}
				else if (((String)temp).equals("SWIPE_INSERT_TAP")) {
					checkCardMode = EmvDevice.CheckMode.SWIPE_OR_INSERT_OR_TAP;
				}
				else {
					onError(ReaderError.INPUT_INVALID, "");
					return;
				}
			}
			else {
				onError(ReaderError.INPUT_INVALID, "");
				return;
			}
		}
		else
		{
			checkCardMode = EmvDevice.CheckMode.SWIPE_OR_INSERT;
		}

		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		final String checkCardTimeout;
		String orderID;
		String randomNumber;
		String encPinKey;
		String encDataKey;
		String encMacKey;
		String amount;
		// A value that is not a String fails its cast here and reports INPUT_INVALID.
		try {
			checkCardTimeout = (String)parameter.get("checkCardTimeout");
			orderID = (String)parameter.get("orderID");
			randomNumber = (String)parameter.get("randomNumber");
			encPinKey = (String)parameter.get("encPinKey");
			encDataKey = (String)parameter.get("encDataKey");
			encMacKey = (String)parameter.get("encMacKey");
			amount = (String)parameter.get("amount");
		} catch (Exception e) {
			onError(ReaderError.INPUT_INVALID, "");
			return;
		}

		// A randomNumber is accepted only when checkCardTimeout is present.
		if ((randomNumber != null) && ((checkCardTimeout == null) || (randomNumber == null)))
		{
			onError(ReaderError.INPUT_INVALID, "");
			return;
		}
		int timeout;

		try {
			// A missing checkCardTimeout makes parseInt throw, so the timeout is required on both
			// paths.
			timeout = Integer.parseInt(checkCardTimeout);
		} catch (Exception e) {
			onError(ReaderError.INPUT_INVALID, "");
			return;
		}

		// The timeout must fit in two bytes because the frame carries it as a high and a low byte.
		if ((timeout < 0) || (timeout > 65535))
		{
			onError(ReaderError.INPUT_OUT_OF_RANGE, "");

			return;
		}

		new Thread(new Runnable()
		{
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				// The session path gets the card mode, the strings as given and any encryption
				// keys and amount. The frame path carries only the timeout, orderID and
				// randomNumber.
				if (sessionActive) {
					Hashtable<String, Object> kvp = new Hashtable();

					if (checkCardMode != null) {
						kvp.put("checkCardMode", checkCardMode);
					}
					if (checkCardTimeout != null) {
						kvp.put("checkCardTimeout", checkCardTimeout);
					}
					if (orderID != null) {
						kvp.put("orderID", orderID);
					}
					if (randomNumber != null) {
						kvp.put("randomNumber", randomNumber);
					}
					if (encPinKey != null) {
						kvp.put("encPinKey", encPinKey);
					}
					if (encDataKey != null) {
						kvp.put("encDataKey", encDataKey);
					}
					if (encMacKey != null) {
						kvp.put("encMacKey", encMacKey);
					}
					if (amount != null) {
						kvp.put("amount", amount);
					}

					emvSession.startCheckCardWithOptions(kvp);
					return;
				}
				responseTimer.restart();
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				// Frame 122 layout: header, timeout high byte, timeout low byte, then orderID and
				// randomNumber, each as a length byte plus bytes, or a single 0 when absent. A
				// timeout of 300 is written as 0x01, 0x2C.
				command.write((byte)(timeout >> 8));
				command.write((byte)timeout);

				if (orderID != null) {
					byte[] order = FrameCodec.hexToBytes(orderID);
					command.write(order.length);
					command.write(order, 0, order.length);
				} else {
					command.write(0);
				}

				if (randomNumber != null) {
					byte[] rand = FrameCodec.hexToBytes(randomNumber);
					command.write(rand.length);
					command.write(rand, 0, rand.length);
				} else {
					command.write(0);
				}

				if (!CardReaderController.sendCommand(new SecureFrame((byte)122, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Frame 126 carries only the header. Its reply makes handleResponse report a successful
	 * cancel.
	 */
	protected final void cancelCardRead()
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.cancelCheckCard();
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)126, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Only the headset is checked: mode, the controller's release and OTA state are not. The true
	 * result means the worker started, not that the command was sent. While auto-config runs
	 * nothing is sent, and under OTA the queue is cleared and ControllerState reset. Otherwise it
	 * sends the same frame 8 as requestDeviceInfo.
	 */
	protected final boolean startCardStatusCheck()
	{
		if (!headsetReceiver.connected) {
			onNoDeviceDetected();
			return false;
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.autoConfigRunning) {
					if (ControllerState.otaEnabled)
					{
						commandQueue.clear();

						ControllerState.reset();
					}
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)8, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
		return true;
	}

	/**
	 * Same gate and auto-config rule as startCardStatusCheck. The payload goes out on frame 74
	 * behind the header byte.
	 */
	protected final boolean sendRawCommand(final byte[] payload) {
		if (!headsetReceiver.connected) {
			onNoDeviceDetected();
			return false;
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.autoConfigRunning)
				{
					if (ControllerState.otaEnabled)
					{
						commandQueue.clear();

						ControllerState.reset();
					}
					return;
				}
				responseTimer.restart();

				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				command.write(payload, 0, payload.length);

				if (!CardReaderController.sendCommand(new SecureFrame((byte)74, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
		return true;
	}

	protected final void sendBatchData(String batchData)
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		// The hex string must be a multiple of 16 characters, that is of 8 bytes. 32 characters
		// give 16 bytes and one chunk.
		if (batchData.length() % 16 != 0) {
			onError(ReaderError.INPUT_INVALID, "");
			return;
		}

		// The buffer and block counter are replaced on the calling thread, so this discards any
		// batch still being sent.
		pendingData = FrameCodec.hexToBytes(batchData);
		blockIndex = 0;

		sendEncryptedChunk(null);
	}

	/**
	 * A null tlv sends frame 18 with no payload.
	 */
	protected final void sendOnlineProcessResult(final String tlv) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.sendOnlineProcessResult(tlv);
					return;
				}
				boolean result;

				// The TLV bytes go out without the header byte that most frames start with.
				if (tlv != null)
					result = CardReaderController.sendCommand(new SecureFrame((byte)18, FrameCodec.hexToBytes(tlv)));
				else {
					result = CardReaderController.sendCommand(new SecureFrame((byte)18, null));
				}

				if (!result)
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	protected final void startEmvOption(final CheckAction action) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				// In session mode a staged amount rides along with the EMV start and is then
				// cleared, and the card mode is always INSERT.
				if (sessionActive) {
					Hashtable<String, Object> kvp = new Hashtable();
					switch (action) {
					case START:
						kvp.put("emvOption", EmvDevice.EmvOption.START);
						break;
					case START_WITH_FORCE_ONLINE:
						kvp.put("emvOption", EmvDevice.EmvOption.START_WITH_FORCE_ONLINE);
						break;
					default:
						onError(ReaderError.INPUT_INVALID, "");
						break;
					}

					if (transactionType != null){
						EmvDevice.TransactionTypeValue type = ValueConverter.convertTransactionType(transactionType);
						if (type == null) {
							onError(ReaderError.INPUT_INVALID, "");
							return;
						}

						kvp.put("transactionType", type);
						kvp.put("currencyCode", currencyCode);
						kvp.put("amount", amount);
						kvp.put("cashbackAmount", cashbackAmount);

						amount = "0";
						cashbackAmount = "0";
						transactionType = null;
						currencyCode = "";
					}
					kvp.put("checkCardMode", EmvDevice.CheckMode.INSERT);

					emvSession.startEmvWithOptions(kvp);
					return;
				}
				responseTimer.restart();
				boolean result;

				// Frame -122 carries the header and a 0 for START or a 1 for
				// START_WITH_FORCE_ONLINE.
				if (action == CheckAction.START)
				{
					result = CardReaderController.sendCommand(new SecureFrame((byte)-122, new byte[] { ControllerState.commandHeader, 0x00 }));
				}
				else if (action == CheckAction.START_WITH_FORCE_ONLINE)
				{
					result = CardReaderController.sendCommand(new SecureFrame((byte)-122, new byte[] { ControllerState.commandHeader, 0x01 }));
				}
				else {
					onError(ReaderError.INPUT_INVALID, "");
					return;
				}

				if (!result) {
					onError(ReaderError.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	protected final void cancelSelectApplication() {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();
			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}
			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					CardReaderController.emvSession.cancelSelectApplication();
					return;
				}
				// The payload is a single 0 byte with no header byte. selectApplication uses the
				// same frame with a 1-based index.
				if (!CardReaderController.sendCommand(new SecureFrame((byte)6, new byte[1])))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Confirmed sends 0 and not confirmed sends 1, on frame 68.
	 */
	protected final void sendVerifyIdResult(final boolean confirmed) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.sendVerifyIdResult(confirmed);
					return;
				}
				int v = 1;

				if (confirmed)
					v = 0;
				if (!CardReaderController.sendCommand(new SecureFrame((byte)68, new byte[] { (byte)v })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Supported only on the frame path. In session mode it reports CMD_NOT_AVAILABLE. Frame 12
	 * carries 0 when connected and 1 when not.
	 */
	protected final void sendServerConnectivityResult(final boolean connected) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (!(sessionActive)) {
					int v = 1;

					if (connected)
						v = 0;
					if (!CardReaderController.sendCommand(new SecureFrame((byte)12, new byte[] { (byte)v })))
						onError(ReaderError.DEVICE_BUSY, "");
					return;
				}
				onError(ReaderError.CMD_NOT_AVAILABLE, "");
			}
		}).start();
	}

	/**
	 * The session path passes the CAPK's string form with no checks. The frame path rejects a CAPK
	 * with a bad format or checksum, encodes its seven fields as a TLV, and starts the 240-byte
	 * chunk chain at block 0.
	 */
	protected final void loadCapk(final CapkEntry capk) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					emvSession.loadCapk(ValueConverter.capkToString(capk));
					return;
				}

				if (!ValueConverter.isValidCapk(capk)) {
					onError(ReaderError.INPUT_INVALID, "Invalid input. CAPK format error");
					return;
				}

				if (!ValueConverter.capkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
					onError(ReaderError.INPUT_INVALID, "Invalid input. CAPK checksum error");
					return;
				}

				String capkString = "";

				// Each field is left-padded with one 0 when its length is odd, so the length value
				// counts whole bytes. An exponent "3" becomes "03" with length 1.
				capkString = capkString + "DF824A" + TlvUtil.encodeLength(capk.modulus.length() % 2 != 0 ? ("0" + capk.modulus).length() / 2 : capk.modulus.length() / 2) + (capk.modulus.length() % 2 != 0 ? "0" + capk.modulus : capk.modulus);

				capkString = capkString + "DF824B" + TlvUtil.encodeLength(capk.exponent.length() % 2 != 0 ? ("0" + capk.exponent).length() / 2 : capk.exponent.length() / 2) + (capk.exponent.length() % 2 != 0 ? "0" + capk.exponent : capk.exponent);

				capkString = capkString + "9F22" + TlvUtil.encodeLength(capk.keyIndex.length() % 2 != 0 ? ("0" + capk.keyIndex).length() / 2 : capk.keyIndex.length() / 2) + (capk.keyIndex.length() % 2 != 0 ? "0" + capk.keyIndex : capk.keyIndex);

				capkString = capkString + "DF824D" + TlvUtil.encodeLength(capk.hashValue.length() % 2 != 0 ? ("0" + capk.hashValue).length() / 2 : capk.hashValue.length() / 2) + (capk.hashValue.length() % 2 != 0 ? "0" + capk.hashValue : capk.hashValue);

				capkString = capkString + "DF8250" + TlvUtil.encodeLength(capk.expiry.length() % 2 != 0 ? ("0" + capk.expiry).length() / 2 : capk.expiry.length() / 2) + (capk.expiry.length() % 2 != 0 ? "0" + capk.expiry : capk.expiry);

				capkString = capkString + "DF824E" + TlvUtil.encodeLength(capk.hashAlgorithm.length() % 2 != 0 ? ("0" + capk.hashAlgorithm).length() / 2 : capk.hashAlgorithm.length() / 2) + (capk.hashAlgorithm.length() % 2 != 0 ? "0" + capk.hashAlgorithm : capk.hashAlgorithm);

				capkString = capkString + "DF824F" + TlvUtil.encodeLength(capk.checksum.length() % 2 != 0 ? ("0" + capk.checksum).length() / 2 : capk.checksum.length() / 2) + (capk.checksum.length() % 2 != 0 ? "0" + capk.checksum : capk.checksum);

				capkData = FrameCodec.hexToBytes(capkString);
				blockIndex = 0;

				sendCapkChunk();
			}
		}).start();
	}

	protected final void requestCapkDetail(final String location) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					emvSession.requestCapkDetail(location);
					return;
				}

				// The location is checked on its own and then as a table, and each check has its
				// own error message.
				if (!ValueConverter.isValidLocation(location)) {
					onError(ReaderError.INPUT_INVALID, "");
					return;
				}

				Hashtable<String, String> locTable = new Hashtable();
				locTable.put("location", location);
				if (!ValueConverter.isValidLocationTable(locTable)) {
					onError(ReaderError.INPUT_INVALID, "Invalid CAPK location");
					return;
				}

				String tlv = "";

				String locString = location;
				if (locString.length() % 2 != 0) {
					locString = "0" + locString;
				}

				// An odd-length location gains a leading 0, so "1" is sent as "01" with length 1.
				tlv = tlv + "DF824A" + TlvUtil.encodeLength(locString.length() / 2) + locString;

				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				// tlv.length() / 2 equals the number of decoded bytes, so the whole TLV is written
				// after the header.
				command.write(FrameCodec.hexToBytes(tlv), 0, tlv.length() / 2);
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)100, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Outside session mode this validates and stages the amount for a later send. It checks mode
	 * and release but not the headset, which startAmountTransaction checks. Session mode hands the
	 * raw strings to emvSession and checks only the transaction type.
	 */
	protected final boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return false;
		}

		if (sessionActive) {
			Hashtable<String, Object> parameter = new Hashtable();
			parameter.put("amount", amount);
			parameter.put("cashbackAmount", cashbackAmount);
			parameter.put("currencyCode", currencyCode);

			EmvDevice.TransactionTypeValue type = ValueConverter.convertTransactionType(transactionType);

			if (type == null) {
				onError(ReaderError.INPUT_INVALID, "");
				return false;
			}

			parameter.put("transactionType", type);
			return emvSession.setAmount(parameter);
		}

		ensureSwipeController();

		// Blank amounts become "0" and commas become points, so "12,50" is read as "12.50".
		if ((amount == null) || (amount.equals("")))
			amount = "0";
		if ((cashbackAmount == null) || (cashbackAmount.equals(""))) {
			cashbackAmount = "0";
		}

		amount = amount.replaceAll(",", ".");
		cashbackAmount = cashbackAmount.replaceAll(",", ".");

		// The code is left-padded to 4 hex digits and must decode to exactly 2 bytes. "840"
		// becomes "0840".
		while (currencyCode.length() < 4)
			currencyCode = "0" + currencyCode;

		try {
			byte[] code = FrameCodec.hexToBytes(currencyCode);
			if (code.length != 2)
			{
				onError(ReaderError.INPUT_INVALID, "");
				return false;
			}
		}
		catch (Exception ex) {
			onError(ReaderError.INPUT_INVALID, "");

			return false;
		}
		if (transactionType == null)
		{
			onError(ReaderError.INPUT_INVALID, "");
			return false;
		}

		if (!ValueConverter.decimalPlaces.containsKey(currencyCode)) {
			onError(ReaderError.INPUT_INVALID, "");

			return false;
		}
		int decimal = ValueConverter.decimalPlaces.get(currencyCode).intValue();
		String regex;
		// With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, so "1234.5" passes and "1234.567"
		// or ".5" fails. This bound keeps buildTransactionData at 12 digits.
		if (decimal > 0)
			regex = "\\d{1," + (12 - decimal) + "}(\\.\\d{1," + decimal + "})?";
		else
			regex = "\\d{1,12}";

		if (!Pattern.matches(regex, amount)) {
			onError(ReaderError.INPUT_INVALID_FORMAT, "");

			return false;
		}
		double originalAmount = Double.parseDouble(amount);

		if (!Pattern.matches(regex, cashbackAmount)) {
			onError(ReaderError.INPUT_INVALID_FORMAT, "");

			return false;
		}
		double cashback = Double.parseDouble(cashbackAmount);

		// These types need a positive amount and no cashback. CASHBACK needs both amounts
		// positive. INQUIRY accepts zero.
		if ((transactionType == TransactionType.GOODS) || (transactionType == TransactionType.SERVICES) || (transactionType == TransactionType.TRANSFER) || (transactionType == TransactionType.PAYMENT) || (transactionType == TransactionType.REFUND)) {
			if (originalAmount <= 0.0D) {
				onError(ReaderError.INPUT_INVALID, "");

				return false;
			}
			if (cashback > 0.0D) {
				onError(ReaderError.CASHBACK_NOT_SUPPORTED, "");

				return false;
			}

		}
		else if ((transactionType == TransactionType.CASHBACK) && ((originalAmount <= 0.0D) || (cashback <= 0.0D))) {
			onError(ReaderError.INPUT_INVALID, "");

			return false;
		}

		// A zero value is stored as "0", so "0.00" and "0" stage the same string.
		if (originalAmount == 0.0D)
			CardReaderController.amount = "0";
		else CardReaderController.amount = amount;
		if (cashback == 0.0D)
			CardReaderController.cashbackAmount = "0";
		else CardReaderController.cashbackAmount = cashbackAmount;

		CardReaderController.currencyCode = currencyCode;
		CardReaderController.transactionType = transactionType;

		// If the reader already asked for an amount, it is answered at once.
		if (setAmountPending) {
			startAmountTransaction();
		}
		return true;
	}

	/**
	 * Checks the amount the same way as setAmount, but only when all four amount keys are present.
	 * A cast failure in that block clears the staged fields and reports INPUT_INVALID. emvOption
	 * defaults to START and checkCardMode to INSERT. An empty string gives START for emvOption but
	 * null for checkCardMode.
	 */
	protected final void startTransaction(Hashtable<String, Object> parameter) {
		CardWaitEvent checkCardMode;
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		String terminalTime = (String)parameter.get("terminalTime");
		String checkCardTimeout = (String)parameter.get("checkCardTimeout");
		String setAmountTimeout = (String)parameter.get("setAmountTimeout");
		String selectApplicationTimeout = (String)parameter.get("selectApplicationTimeout");
		String finalConfirmTimeout = (String)parameter.get("finalConfirmTimeout");
		String onlineProcessTimeout = (String)parameter.get("onlineProcessTimeout");
		String pinEntryTimeout = (String)parameter.get("pinEntryTimeout");
		String orderID;
		String randomNumber;
		orderID = (String)parameter.get("orderID");
		randomNumber = (String)parameter.get("randomNumber");

		try
		{
			// The four values are written straight into the same staged static fields that
			// setAmount fills, and only then checked.
			if ((parameter.containsKey("amount")) && (parameter.containsKey("cashbackAmount")) && (parameter.containsKey("currencyCode")) && (parameter.containsKey("transactionType")))
			{
				amount = ((String)parameter.get("amount"));
				cashbackAmount = ((String)parameter.get("cashbackAmount"));
				currencyCode = ((String)parameter.get("currencyCode"));
				transactionType = ((TransactionType)parameter.get("transactionType"));

				if ((amount == null) || (amount.equals("")))
					amount = "0";
				if ((cashbackAmount == null) || (cashbackAmount.equals(""))) {
					cashbackAmount = "0";
				}

				amount = amount.replaceAll(",", ".");
				cashbackAmount = cashbackAmount.replaceAll(",", ".");

				while (currencyCode.length() < 4)
					currencyCode = "0" + currencyCode;

				try {
					byte[] code = FrameCodec.hexToBytes(currencyCode);
					if (code.length != 2)
					{
						onError(ReaderError.INPUT_INVALID, "");
						return;
					}
				}
				catch (Exception ex) {
					onError(ReaderError.INPUT_INVALID, "");
					return;
				}

				if (transactionType == null)
				{
					onError(ReaderError.INPUT_INVALID, "");

					return;
				}
				if (!ValueConverter.decimalPlaces.containsKey(currencyCode)) {
					onError(ReaderError.INPUT_INVALID, "");

					return;
				}
				int decimal = ValueConverter.decimalPlaces.get(currencyCode).intValue();
				String regex;
				if (decimal > 0)
				{
					regex = "\\d{1," + (12 - decimal) + "}(\\.\\d{1," + decimal + "})?";
				}
				else {
					regex = "\\d{1,12}";
				}
				if (!Pattern.matches(regex, amount)) {
					onError(ReaderError.INPUT_INVALID_FORMAT, "");

					return;
				}
				double originalAmount = Double.parseDouble(amount);

				if (!Pattern.matches(regex, cashbackAmount)) {
					onError(ReaderError.INPUT_INVALID_FORMAT, "");

					return;
				}
				double cashback = Double.parseDouble(cashbackAmount);

				if ((transactionType == TransactionType.GOODS) || (transactionType == TransactionType.SERVICES) || (transactionType == TransactionType.TRANSFER) || (transactionType == TransactionType.PAYMENT) || (transactionType == TransactionType.REFUND)) {
					if (originalAmount <= 0.0D) {
						onError(ReaderError.INPUT_INVALID, "");

						return;
					}
					if (cashback > 0.0D) {
						onError(ReaderError.CASHBACK_NOT_SUPPORTED, "");

						return;
					}

				}
				else if ((transactionType == TransactionType.CASHBACK) && ((originalAmount <= 0.0D) || (cashback <= 0.0D)))
				{
					onError(ReaderError.INPUT_INVALID, "");

					return;
				}
			}
		}
		catch (Exception e) {
			amount = "";
			cashbackAmount = "";
			currencyCode = "";
			transactionType = null;

			onError(ReaderError.INPUT_INVALID, "");

			return;
		}

		CheckAction emvOption;
		// A missing emvOption means START. A string must be "", "START" or
		// "START_WITH_FORCE_ONLINE".
		if (parameter.get("emvOption") == null) {
			emvOption = CheckAction.START;
		}
		else
		{

			if ((parameter.get("emvOption") instanceof CheckAction)) {
				emvOption = (CheckAction)parameter.get("emvOption");
			}
			else if ((parameter.get("emvOption") instanceof String)) {

				if ((parameter.get("emvOption").equals("")) || (parameter.get("emvOption").equals("START"))) {
					emvOption = CheckAction.START;
				}
				else {
					if (parameter.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
						emvOption = CheckAction.START_WITH_FORCE_ONLINE;
					}
					else {
						onError(ReaderError.INPUT_INVALID, "");
						return;
					}
				}
			}
			else {
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}
		}

		// The accepted strings use the OR names, such as SWIPE_OR_INSERT, while startCardCheck
		// accepts SWIPE_INSERT.
		if (parameter.get("checkCardMode") == null) {
			checkCardMode = CardWaitEvent.INSERT;
		}
		else
		{
			if ((parameter.get("checkCardMode") instanceof CardWaitEvent))
				checkCardMode = (CardWaitEvent)parameter.get("checkCardMode");
			else if ((parameter.get("checkCardMode") instanceof String)) {

				if (parameter.get("checkCardMode").equals("")) {
					checkCardMode = null;
				}
				else
				{
					if (parameter.get("checkCardMode").equals("SWIPE")) {
						checkCardMode = CardWaitEvent.SWIPE;
					}
					else {
						if (parameter.get("checkCardMode").equals("INSERT")) {
							checkCardMode = CardWaitEvent.INSERT;
						}
						else {
							if (parameter.get("checkCardMode").equals("TAP")) {
								checkCardMode = CardWaitEvent.TAP;
							}
							else {
								if (parameter.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
									checkCardMode = CardWaitEvent.SWIPE_OR_INSERT;
								}
								else {
									if (parameter.get("checkCardMode").equals("SWIPE_OR_TAP")) {
										checkCardMode = CardWaitEvent.SWIPE_OR_TAP;
									}
									else {
										if (parameter.get("checkCardMode").equals("INSERT_OR_TAP")) {
											checkCardMode = CardWaitEvent.INSERT_OR_TAP;
										}
										else {
											if (parameter.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
												checkCardMode = CardWaitEvent.SWIPE_OR_INSERT_OR_TAP;
											}
											else {
												onError(ReaderError.INPUT_INVALID, "");
												return;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}
		}
		// enableDisplayText is passed on only in session mode and is not checked.
		Object enableDisplayText = parameter.get("enableDisplayText");

		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		// terminalTime must be 12 characters, six two-digit decimal pairs.
		if ((terminalTime != null) && (terminalTime.length() != 12)) {
			onError(ReaderError.INPUT_INVALID_FORMAT, "");

			return;
		}
		int checkCardTimeoutValue = -1;
		int setAmountTimeoutValue = -1;
		int selectApplicationTimeoutValue = -1;
		int finalConfirmTimeoutValue = -1;
		int onlineProcessTimeoutValue = -1;

		// The six timeouts come all together or not at all. When none is given they stay -1, and
		// the frame paths then write no timeout block. pinEntryTimeout is checked here but reaches
		// the reader only in session mode.
		if ((checkCardTimeout != null) || (setAmountTimeout != null) || (selectApplicationTimeout != null) || (onlineProcessTimeout != null) || (finalConfirmTimeout != null) || (pinEntryTimeout != null))
		{
			if ((checkCardTimeout == null) || (setAmountTimeout == null) || (selectApplicationTimeout == null) || (onlineProcessTimeout == null) || (finalConfirmTimeout == null) || (pinEntryTimeout == null))
			{
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			try {
				checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			try {
				setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			try {
				selectApplicationTimeoutValue = Integer.parseInt(selectApplicationTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			try {
				finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			try {
				onlineProcessTimeoutValue = Integer.parseInt(onlineProcessTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			int pinTimeoutValue;
			try {
				pinTimeoutValue = Integer.parseInt(pinEntryTimeout);
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}

			if ((checkCardTimeoutValue < 0) || (checkCardTimeoutValue > 65535) || (setAmountTimeoutValue < 0) || (setAmountTimeoutValue > 65535) || (selectApplicationTimeoutValue < 0) || (selectApplicationTimeoutValue > 65535) || (finalConfirmTimeoutValue < 0) || (finalConfirmTimeoutValue > 65535) || (onlineProcessTimeoutValue < 0) || (onlineProcessTimeoutValue > 65535) || (pinTimeoutValue < 0) || (pinTimeoutValue > 65535))
			{
				onError(ReaderError.INPUT_OUT_OF_RANGE, "");

				return;
			}
		}

		byte[] terminalTimeBytes = null;

		// Each pair is parsed as a decimal number, not hex, so "123456789012" becomes 12, 34, 56,
		// 78, 90, 12, and a pair such as "0A" reports INPUT_INVALID_FORMAT.
		if (terminalTime != null) {
			try {
				terminalTimeBytes = new byte[terminalTime.length() / 2];
				for (int i = 0; i < terminalTime.length() - 1; i += 2)
				{
					terminalTimeBytes[(i / 2)] = (byte)Integer.parseInt(terminalTime.substring(i, i + 2));
				}
			} catch (Exception e) {
				onError(ReaderError.INPUT_INVALID_FORMAT, "");

				return;
			}
		}

		// The inner Runnable needs final copies of the parsed values.
		final CardWaitEvent innerCheckCardMode = checkCardMode;
		final String terminalTime2 = terminalTime;
		final String checkCardTimeout2 = checkCardTimeout;
		final String setAmountTimeout2 = setAmountTimeout;
		final String selectApplicationTimeout2 = selectApplicationTimeout;
		final String finalConfirmTimeout2 = finalConfirmTimeout;
		final String onlineProcessTimeout2 = onlineProcessTimeout;
		final String pinEntryTimeout2 = pinEntryTimeout;
		final String orderID2 = orderID;
		final String randomNumber2 = randomNumber;
		final Object enableDisplayText2 = enableDisplayText;
		final byte[] terminalTimeBytes2 = terminalTimeBytes;
		final int checkCardTimeoutValue2 = checkCardTimeoutValue;
		final int setAmountTimeoutValue2 = setAmountTimeoutValue;
		final int selectApplicationTimeoutValue2 = selectApplicationTimeoutValue;
		final int finalConfirmTimeoutValue2 = finalConfirmTimeoutValue;
		final int onlineProcessTimeoutValue2 = onlineProcessTimeoutValue;

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					Hashtable kvp = new Hashtable();
					EmvDevice.EmvOption emvValue = ValueConverter.convertEmvOption(emvOption);
					if (emvValue != null) {
						kvp.put("emvOption", emvValue);
					}
					EmvDevice.CheckMode checkValue = ValueConverter.convertCheckMode(innerCheckCardMode);
					if (checkValue != null) {
						kvp.put("checkCardMode", checkValue);
					}

					if (terminalTime2 != null) {
						kvp.put("terminalTime", terminalTime2);
					}
					if (checkCardTimeout2 != null) {
						kvp.put("checkCardTimeout", checkCardTimeout2);
					}
					if (setAmountTimeout2 != null) {
						kvp.put("setAmountTimeout", setAmountTimeout2);
					}

					if (selectApplicationTimeout2 != null) {
						kvp.put("selectApplicationTimeout", selectApplicationTimeout2);
					}
					if (finalConfirmTimeout2 != null) {
						kvp.put("finalConfirmTimeout", finalConfirmTimeout2);
					}
					if (onlineProcessTimeout2 != null) {
						kvp.put("onlineProcessTimeout", onlineProcessTimeout2);
					}
					if (pinEntryTimeout2 != null) {
						kvp.put("pinEntryTimeout", pinEntryTimeout2);
					}
					if (orderID2 != null) {
						kvp.put("orderID", orderID2);
					}
					if (randomNumber2 != null) {
						kvp.put("randomNumber", randomNumber2);
					}
					if (enableDisplayText2 != null) {
						kvp.put("enableDisplayText", enableDisplayText2);
					}

					// A staged amount, from this call or an earlier setAmount, is converted and
					// sent with the start and then cleared.
					if (transactionType != null) {
						EmvDevice.TransactionTypeValue type = ValueConverter.convertTransactionType(transactionType);
						if (type == null) {
							onError(ReaderError.INPUT_INVALID, "");
							return;
						}

						kvp.put("transactionType", type);
						kvp.put("currencyCode", currencyCode);
						kvp.put("amount", amount);
						kvp.put("cashbackAmount", cashbackAmount);

						amount = "0";
						cashbackAmount = "0";
						transactionType = null;
						currencyCode = "";
					}

					if (parameter.containsKey("encOnlineMessageTags")) {
						kvp.put("encOnlineMessageTags", parameter.get("encOnlineMessageTags"));
					}

					if (parameter.containsKey("encBatchDataTags")) {
						kvp.put("encBatchDataTags", parameter.get("encBatchDataTags"));
					}

					if (parameter.containsKey("encReversalDataTags")) {
						kvp.put("encReversalDataTags", parameter.get("encReversalDataTags"));
					}

					if (parameter.containsKey("encPinKey")) {
						kvp.put("encPinKey", parameter.get("encPinKey"));
					}

					if (parameter.containsKey("encDataKey")) {
						kvp.put("encDataKey", parameter.get("encDataKey"));
					}

					if (parameter.containsKey("encMacKey")) {
						kvp.put("encMacKey", parameter.get("encMacKey"));
					}

					emvSession.startEmvWithOptions(kvp);
					return;
				}
				responseTimer.restart();

				// The frame starts with the header and 0 for START or 1 for force online. The rest
				// depends on the firmware version: below 070963 nothing more is added, and each
				// higher range adds fields as shown below.
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				command.write(ControllerState.commandHeader);
				boolean result;
				if (emvOption == CheckAction.START)
					command.write(0);
				else {
					command.write(1);
				}
				// The frame layout depends on the version bytes held in firmwareVersion
				if (CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070963")) < 0) {
					result = CardReaderController.sendCommand(new SecureFrame((byte)-122, command.toByteArray()));
				}
				else if ((CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070963")) >= 0) && (CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070B61")) < 0))
				{
					// Only with a terminal time does the -121 frame carry the time and then either
					// 1 plus buildTransactionData or a single 0. Without a time the staged amount
					// is kept for a later onRequestSetAmount.
					if (terminalTimeBytes2 != null) {
						command.write(terminalTimeBytes2, 0, terminalTimeBytes2.length);

						if (transactionType != null) {
							command.write(1);
							byte[] temp = buildTransactionData();
							command.write(temp, 0, temp.length);

							amount = "0";
							cashbackAmount = "0";
							transactionType = null;
							currencyCode = "";
							setAmountPending = false;
						} else {
							command.write(0);
						}

						result = CardReaderController.sendCommand(new SecureFrame((byte)-121, command.toByteArray()));
					} else {
						result = CardReaderController.sendCommand(new SecureFrame((byte)-122, command.toByteArray()));
					}
				} else if ((CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070B61")) >= 0) && (CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070B63")) < 0))
				{
					if (terminalTimeBytes2 != null) {
						command.write(terminalTimeBytes2, 0, terminalTimeBytes2.length);

						if (transactionType != null) {
							command.write(1);
							byte[] temp = buildTransactionData();
							command.write(temp, 0, temp.length);

							amount = "0";
							cashbackAmount = "0";
							transactionType = null;
							currencyCode = "";
							setAmountPending = false;
						} else {
							command.write(0);
						}

						// The five timeouts follow as big-endian pairs in this order: set amount,
						// check card, select application, final confirm, online process.
						if (setAmountTimeoutValue2 >= 0) {
							command.write(setAmountTimeoutValue2 >> 8 & 0xFF);
							command.write(setAmountTimeoutValue2 & 0xFF);

							command.write(checkCardTimeoutValue2 >> 8 & 0xFF);
							command.write(checkCardTimeoutValue2 & 0xFF);

							command.write(selectApplicationTimeoutValue2 >> 8 & 0xFF);
							command.write(selectApplicationTimeoutValue2 & 0xFF);

							command.write(finalConfirmTimeoutValue2 >> 8 & 0xFF);
							command.write(finalConfirmTimeoutValue2 & 0xFF);

							command.write(onlineProcessTimeoutValue2 >> 8 & 0xFF);
							command.write(onlineProcessTimeoutValue2 & 0xFF);
						}

						result = CardReaderController.sendCommand(new SecureFrame((byte)-121, command.toByteArray()));
					} else {
						result = CardReaderController.sendCommand(new SecureFrame((byte)-122, command.toByteArray()));
					}
				} else {
					if (CardReaderController.compareBytes(CardReaderController.firmwareVersion, FrameCodec.hexToBytes("070B63")) < 0) {
						onError(ReaderError.UNKNOWN, "");
						return;
					}
					if (terminalTimeBytes2 != null) {
						command.write(terminalTimeBytes2, 0, terminalTimeBytes2.length);

						if (transactionType != null) {
							command.write(1);
							byte[] temp = buildTransactionData();
							command.write(temp, 0, temp.length);

							amount = "0";
							cashbackAmount = "0";
							transactionType = null;
							currencyCode = "";
							setAmountPending = false;
						} else {
							command.write(0);
						}

						// From 070B63 an extra 0 byte follows the amount block, and the orderID
						// and randomNumber are added as length plus bytes, or 0 when absent.
						command.write(0);

						if (setAmountTimeoutValue2 >= 0) {
							command.write(setAmountTimeoutValue2 >> 8 & 0xFF);
							command.write(setAmountTimeoutValue2 & 0xFF);

							command.write(checkCardTimeoutValue2 >> 8 & 0xFF);
							command.write(checkCardTimeoutValue2 & 0xFF);

							command.write(selectApplicationTimeoutValue2 >> 8 & 0xFF);
							command.write(selectApplicationTimeoutValue2 & 0xFF);

							command.write(finalConfirmTimeoutValue2 >> 8 & 0xFF);
							command.write(finalConfirmTimeoutValue2 & 0xFF);

							command.write(onlineProcessTimeoutValue2 >> 8 & 0xFF);
							command.write(onlineProcessTimeoutValue2 & 0xFF);
						}

						if (orderID2 != null) {
							byte[] temp = FrameCodec.hexToBytes(orderID2);

							command.write(temp.length);
							command.write(temp, 0, temp.length);
						} else {
							command.write(0);
						}

						if (randomNumber2 != null) {
							byte[] temp = FrameCodec.hexToBytes(randomNumber2);

							command.write(temp.length);
							command.write(temp, 0, temp.length);
						} else {
							command.write(0);
						}

						result = CardReaderController.sendCommand(new SecureFrame((byte)-121, command.toByteArray()));
					} else {
						// Without a terminal time this range still sends -122 with the timeouts,
						// orderID and randomNumber after the option byte.
						if (setAmountTimeoutValue2 >= 0) {
							command.write(setAmountTimeoutValue2 >> 8 & 0xFF);
							command.write(setAmountTimeoutValue2 & 0xFF);

							command.write(checkCardTimeoutValue2 >> 8 & 0xFF);
							command.write(checkCardTimeoutValue2 & 0xFF);

							command.write(selectApplicationTimeoutValue2 >> 8 & 0xFF);
							command.write(selectApplicationTimeoutValue2 & 0xFF);

							command.write(finalConfirmTimeoutValue2 >> 8 & 0xFF);
							command.write(finalConfirmTimeoutValue2 & 0xFF);

							command.write(onlineProcessTimeoutValue2 >> 8 & 0xFF);
							command.write(onlineProcessTimeoutValue2 & 0xFF);
						}

						if (orderID2 != null) {
							byte[] temp = FrameCodec.hexToBytes(orderID2);

							command.write(temp.length);
							command.write(temp, 0, temp.length);
						} else {
							command.write(0);
						}

						if (randomNumber2 != null) {
							byte[] temp = FrameCodec.hexToBytes(randomNumber2);

							command.write(temp.length);
							command.write(temp, 0, temp.length);
						} else {
							command.write(0);
						}

						result = CardReaderController.sendCommand(new SecureFrame((byte)-122, command.toByteArray()));
					}
				}

				if (!result) {
					onError(ReaderError.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	/**
	 * Checks only mode and stores the table before validating it. The headset gate runs later in
	 * sendNextCommand. Each row needs at least 3 non-empty strings and exactly 3 unless its first
	 * value is "15". The first value has 2 characters, the second 14 and the third an even number.
	 * The "15" row's extra values must be even in length and become optionalTags, and the last
	 * such row wins.
	 */
	protected final void startEmvLoadLog(Hashtable<Integer, String[]> hashTable) {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		tagTable = hashTable;
		optionalTags = null;

		if ((tagTable == null) || (tagTable.size() == 0)) {
			onError(ReaderError.INPUT_INVALID, "");

			return;
		}
		String[] value = null;
		ArrayList command = new ArrayList();

		Object[] keys = hashTable.keySet().toArray();
		Arrays.sort(keys);

		for (int i = 0; i < keys.length; i++)
		{
			value = hashTable.get(keys[i]);

			if ((value == null) || (value.length < 3))
			{
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			if ((!value[0].equalsIgnoreCase("15")) && (value.length != 3))
			{
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			for (int j = 0; j < value.length; j++) {
				if ((value[j] == null) || (value[j].length() == 0))
				{
					onError(ReaderError.INPUT_INVALID, "");

					return;
				}
			}

			if (value[0].length() != 2) {
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			if (value[1].length() != 14) {
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			if (value[2].length() % 2 != 0) {
				onError(ReaderError.INPUT_INVALID, "");

				return;
			}

			if (value[0].equalsIgnoreCase("15")) {
				optionalTags = new String[value.length - 3];

				for (int j = 0; j < optionalTags.length; j++) {
					if (value[(j + 3)].length() % 2 != 0) {
						onError(ReaderError.INPUT_INVALID, "");

						return;
					}
					optionalTags[j] = value[(j + 3)];
				}

			}

			// The row command is the three values joined, in the ascending key order produced by
			// the sort.
			command.add(value[0] + value[1] + value[2]);
		}

		commandIndex = 0;

		scriptIndex = 0;

		tagIndexes = new int[command.size()];
		// keys.length equals command.size() here, because every key either adds a command or
		// returns early.
		for (int i = 0; i < keys.length; i++) {
			tagIndexes[i] = ((Integer)keys[i]).intValue();
		}

		commandList = new String[command.size()];
		for (int i = 0; i < command.size(); i++) {
			commandList[i] = ((String)command.get(i));
		}

		responseTable = new Hashtable();

		sendNextCommand();
	}

	/**
	 * In session mode the whole table goes to emvSession in one call. The frame path sends the
	 * current row on frame 118: header, 33, 255, 0, 0, a two-byte length, then the bytes. A
	 * 20-byte row is written with length bytes 00 14.
	 */
	private void sendNextCommand() {
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive)
				{
					emvSession.addBatchCommands(tagTable);
					return;
				}
				responseTimer.restart();

				ByteArrayOutputStream command = new ByteArrayOutputStream();
				byte[] temp = FrameCodec.hexToBytes(CardReaderController.commandList[CardReaderController.commandIndex]);
				command.write(ControllerState.commandHeader);
				command.write(33);
				command.write(255);
				command.write(0);
				command.write(0);
				command.write(temp.length >> 8 & 0xFF);
				command.write(temp.length & 0xFF);
				command.write(temp, 0, temp.length);

				if (!CardReaderController.sendCommand(new SecureFrame((byte)118, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * The batch ends, and the collected table goes to the listener, once there are no optional
	 * tags or all have been sent. Each tag uses frame 118 with 27 where row commands use 33. There
	 * is no session branch.
	 */
	private void sendNextApdu() {
		if ((tagTable == null) || (optionalTags == null) || (scriptIndex >= optionalTags.length)) {
			onViposBatchExchangeApduResult(responseTable);
			return;
		}

		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if ((!(waitForFirmwareVersion())))
					return;

				responseTimer.restart();

				ByteArrayOutputStream command = new ByteArrayOutputStream();
				byte[] temp = FrameCodec.hexToBytes(CardReaderController.optionalTags[(CardReaderController.scriptIndex++)]);
				command.write(ControllerState.commandHeader);
				command.write(27);
				command.write(255);
				command.write(0);
				command.write(0);
				command.write(temp.length >> 8 & 0xFF);
				command.write(temp.length & 0xFF);
				command.write(temp, 0, temp.length);

				if (!CardReaderController.sendCommand(new SecureFrame((byte)118, command.toByteArray())))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Stores the reply under the current row's key and advances. While rows remain it sends the
	 * next one. After the last row, a reply not ending in 9000 ends the batch, and otherwise the
	 * optional tags begin.
	 */
	protected final void onApduResponse(String response) {
		responseTable.put(Integer.valueOf(tagIndexes[commandIndex]), response);
		commandIndex += 1;

		if (commandIndex < commandList.length) {
			sendNextCommand();
		}

		if (commandIndex >= commandList.length) {
			responseTable.put(Integer.valueOf(tagIndexes[(commandIndex - 1)]), response);

			if (!(response.endsWith("9000")))
			{
				onViposBatchExchangeApduResult(responseTable);

				return;
			}

			sendNextApdu();
		}
	}

	/**
	 * Optional tag replies are stored under the last row's key, so each one replaces the one
	 * before. Without optional tags this is a single exchange and goes to the listener on its own.
	 */
	protected final void onApduResponseFinal(String response) {
		if (optionalTags != null) {
			responseTable.put(Integer.valueOf(tagIndexes[(commandIndex - 1)]), response);

			if (!(response.endsWith("9000")))
			{
				onViposBatchExchangeApduResult(responseTable);

				return;
			}

			sendNextApdu();
		}
		else {
			onViposExchangeApduResult(response);
		}
	}

	protected final void requestCardNumber()
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.requestCardNumber();
					return;
				}
				responseTimer.restart();
				// Only a frame 44 that the queue accepts sets cardNumberRequested. After that,
				// onEmvCardDataResult reports a masked card number instead of the raw TLV. Only
				// the constructor clears the flag.
				if (!CardReaderController.sendCommand(new SecureFrame((byte)44, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
				else
					cardNumberRequested = true;
			}
		}).start();
	}

	/**
	 * Frame 42 with only the header. Session mode asks emvSession.
	 */
	protected final void requestKsn()
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.requestKsn();
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)42, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Outside session mode readiness means only that a headset with a microphone is connected. The
	 * firmware version is not checked.
	 */
	protected final boolean isDeviceReady() {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		if (sessionActive) {
			return emvSession.isReady();
		}
		ensureSwipeController();

		return headsetReceiver.connected;
	}

	/**
	 * Works only in AUDIO mode. It restarts the command queue and runs
	 * ControllerState.runAutoConfig on a new thread. In session mode it resets the device instead.
	 */
	protected final void startAutoConfig()
	{
		if (mode == ReaderMode.NONE)
		{
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");

			return;
		}
		if (mode != ReaderMode.AUDIO) {
			onError(ReaderError.INVALID_FUNCTION_IN_CURRENT_MODE, "");

			return;
		}

		// Progress is cleared before the session check, so both paths start from 0.
		autoConfigProgress = 0.0D;
		if (sessionActive) {
			emvSession.resetDevice();
			return;
		}
		ensureSwipeController();

		if (!headsetReceiver.connected) {
			onNoDeviceDetected();
			return;
		}

		if (ControllerState.otaEnabled) {
			onError(ReaderError.DEVICE_BUSY, "");
			return;
		}

		responseTimer.restart();

		commandQueue.stop();
		commandQueue.start();

		new Thread(new Runnable() {
			public void run() {
				ControllerState.runAutoConfig();
			}
		}).start();
	}

	/**
	 * Starts only from NONE. mode becomes AUDIO before the session check, so the session path
	 * leaves it AUDIO. If the monitor fails to start, the queue is stopped and mode goes back to
	 * NONE before FAIL_TO_START_AUDIO is reported.
	 */
	protected final void startAudio()
	{
		if (mode == ReaderMode.NONE) {
			mode = ReaderMode.AUDIO;

			if (sessionActive) {
				emvSession.startAudio();
				return;
			}
			ensureSwipeController();

			commandQueue.start();
			try
			{
				audioMonitor.start();
			} catch (Exception e) {
				commandQueue.stop();
				mode = ReaderMode.NONE;

				onError(ReaderError.FAIL_TO_START_AUDIO, "");
			}
		} else {
			onError(ReaderError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Has no mode check.
	 */
	protected final void applyAutoConfig(final String settings)
	{
		// In session mode the settings also go to emvSession as a reference id, and
		// ControllerState still applies them unless OTA is on.
		if (sessionActive)
			emvSession.setReferenceId(settings);
		else
			ensureSwipeController();
		if (ControllerState.otaEnabled) {
			onError(ReaderError.DEVICE_BUSY, "");
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				ControllerState.applyAutoConfig(settings);
			}
		}).start();
	}

	/**
	 * The bytes become firmwareVersion directly, so later operations send no version request.
	 */
	protected final void startAudioWithBytes(byte[] data)
	{
		// There is no session branch here. The version is set only after the monitor starts, and
		// setFirmwareVersion also wakes any thread already waiting.
		if (mode == ReaderMode.NONE) {
			mode = ReaderMode.AUDIO;
			ensureSwipeController();

			commandQueue.start();
			try {
				audioMonitor.start();
			} catch (Exception e) {
				commandQueue.stop();
				mode = ReaderMode.NONE;

				onError(ReaderError.FAIL_TO_START_AUDIO, "");
				return;
			}

			setFirmwareVersion(data);
		} else {
			onError(ReaderError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected final void stopAudio()
	{
		if (mode == ReaderMode.AUDIO) {
			// skipOtaStop is raised only by startSession. With it set, the OTA controller is not
			// told and mode stays AUDIO.
			if (!(skipOtaStop)) {

				try	{
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				}
				catch (Throwable localThrowable) {
				}
			}

			// In session mode only the session's audio stops and mode drops to NONE. The queue and
			// monitor are left running.
			if (sessionActive) {
				emvSession.stopAudioSession();
				mode = ReaderMode.NONE;
				return;
			}
			ensureSwipeController();

			commandQueue.stop();
			audioMonitor.stop();

			if ((ControllerState.otaEnabled) && (!(autoConfigRunning))) {
				ControllerState.reset();
			}

			if (skipOtaStop) return;
			mode = ReaderMode.NONE;
		}
		else
		{
			onError(ReaderError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Keeps the mode. It clears the pending reference id and forces the settings to be sent again.
	 * In session mode it also stops the session's audio.
	 */
	protected final void releaseDevice() {
		if (mode == ReaderMode.NONE)
		{
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");

			return;
		}

		if (sessionActive)
			emvSession.stopAudio();
		else {
			ensureSwipeController();
		}

		ControllerState.pendingUid = "";

		refreshAudioState(true);
	}

	protected final ReaderMode getMode() {
		return mode;
	}

	protected final void resetMode() {
		mode = ReaderMode.NONE;
	}

	/**
	 * Stops the session through its own transport, audio or USB, then releases and drops it.
	 * sessionActive is not changed here.
	 */
	protected final void stopDeviceSession()
	{
		if (emvSession != null)
		{
			if (emvSession.getDeviceMode() == EmvDevice.DeviceMode.AUDIO)
				emvSession.stopAudioSession();
			else if (emvSession.getDeviceMode() == EmvDevice.DeviceMode.USB) {
				emvSession.stopUsb();
			}
			emvSession.release();
			emvSession = null;
		}
	}

	protected final void selectApplication(final int appIndex)
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		// availableAppCount stays -1 until onRequestSelectApplication runs, so until then every
		// index is out of range. The range error is followed by cancelSelectApplication.
		if ((appIndex < 0) || (appIndex >= availableAppCount)) {
			onError(ReaderError.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					emvSession.selectApp(appIndex);
					return;
				}
				// The frame carries a 1-based index, so appIndex 0 is sent as 1. A 0 on the same
				// frame 6 is what cancelSelectApplication sends.
				byte[] temp = { (byte)(appIndex + 1) };
				if (!CardReaderController.sendCommand(new SecureFrame((byte)6, temp)))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Ends this controller's use. The session is released if active, the queue and monitor stop,
	 * the headset receiver is unregistered and nulled, and the saved volume comes back. After this
	 * every gated call outside session mode throws from ensureSwipeController. A failed session
	 * release throws before any of the rest.
	 */
	protected final void releaseSession() {
		if (sessionActive) {
			try {
				emvSession.release();
				emvSession = null;
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}

			sessionActive = false;
		}
		else {
			ensureSwipeController();
		}
		commandQueue.stop();

		audioMonitor.stop();
		try
		{
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception localException1) {
		}
		AudioManager audio = (AudioManager)appContext.getSystemService("audio");
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

		headsetReceiver = null;

		if ((ControllerState.otaEnabled) && (!(autoConfigRunning))) {
			ControllerState.reset();
		}
	}

	/**
	 * Frame 36 carries 0 when confirmed and 1 when not, with no header byte.
	 */
	protected final void sendFinalConfirmResult(final boolean confirmed)
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					emvSession.sendFinalConfirmResult(confirmed);
					return;
				}
				boolean result;

				if (confirmed)
					result = CardReaderController.sendCommand(new SecureFrame((byte)36, new byte[1]));
				else {
					result = CardReaderController.sendCommand(new SecureFrame((byte)36, new byte[] { 1 }));
				}

				if (!result)
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Blocks the calling thread until the posted runnable has built the session and flag.ready is
	 * true, polling every 10 ms, then waits 500 ms more. Since the runnable runs on mainHandler,
	 * calling this on that handler's thread would stop the loop from ever ending.
	 */
	protected final void startSession(final Hashtable<String, String> settings)
	{
		emvSession = null;
		final CallbackFlag flag = new CallbackFlag(this);

		mainHandler.post(new Runnable() {
			public void run() {
				// Under OTA, autoConfigRunning is raised so stopAudio leaves
				// ControllerState alone. skipOtaStop is raised only around the call, so the stop
				// neither notifies the OTA controller nor drops mode to NONE.
				if (ControllerState.otaEnabled)
					CardReaderController.autoConfigRunning = true;
				CardReaderController.skipOtaStop = true;
				// stopAudio runs before sessionActive is set, so it takes the frame path and stops
				// the queue and monitor.
				stopAudio();
				CardReaderController.skipOtaStop = false;

				CardReaderController.sessionActive = true;

				CardReaderController.emvSession = new EmvDevice(CardReaderController.appContext, flag);

				CardReaderController.emvSession.connect(true);

				CardReaderController.emvSession.setSessionOptions(settings);

				// A reference id stored earlier in ControllerState is passed to the new session.
				if (!(ControllerState.pendingUid.equals("")))
				{
					CardReaderController.emvSession.setReferenceId(ControllerState.pendingUid);
				}
			}
		});
		while ((CardReaderController.emvSession == null) || (!(flag.ready))) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frame 8 with only the header. Under OTA the reply ends in onDeviceInfo's OTA branch, not at
	 * the listener.
	 */
	protected final void requestDeviceInfo() {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.requestDeviceInfo();
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)8, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Frame 96 with only the header. Session mode asks emvSession.
	 */
	protected final void requestCapkList() {
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (sessionActive) {
					emvSession.requestCapkList();
					return;
				}
				responseTimer.restart();
				if (!CardReaderController.sendCommand(new SecureFrame((byte)96, new byte[] { ControllerState.commandHeader })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	protected final void sendTerminalTime(final String terminalTime)
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		// Must be 12 characters. Each pair is parsed as decimal before the worker starts, so
		// "123456789012" becomes 12, 34, 56, 78, 90, 12, and a bad pair reports
		// INPUT_INVALID_FORMAT.
		if (terminalTime.length() != 12) {
			onError(ReaderError.INPUT_INVALID_FORMAT, "");

			return;
		}

		try {
			final byte[] temp = new byte[terminalTime.length() / 2];
			for (int i = 0; i < terminalTime.length() - 1; i += 2)
			{
				temp[(i / 2)] = (byte)Integer.parseInt(terminalTime.substring(i, i + 2));
			}

			new Thread(new Runnable() {
				public void run() {
					if (!waitForFirmwareVersion())
						return;
					if (sessionActive) {
						emvSession.sendTerminalTime(terminalTime);
						return;
					}
					// Frame -128 carries the six bytes with no header. The session path gets the
					// original string.
					if (!CardReaderController.sendCommand(new SecureFrame((byte)-128, temp)))
						onError(ReaderError.DEVICE_BUSY, "");
				}
			}).start();
		} catch (Exception e) {
			onError(ReaderError.INPUT_INVALID_FORMAT, "");
		}
	}

	@Deprecated
	protected final void setOnlineResult(final OnlineResult result)
	{
		if (mode == ReaderMode.NONE) {
			onError(ReaderError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sessionActive) {
			ensureSwipeController();

			if (!headsetReceiver.connected) {
				onNoDeviceDetected();
				return;
			}

			if (ControllerState.otaEnabled) {
				onError(ReaderError.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				if (!waitForFirmwareVersion())
					return;
				if (CardReaderController.sessionActive) {
					onError(ReaderError.CMD_NOT_AVAILABLE, "");

					return;
				}
				// APPROVED sends 0 and DECLINED sends 1. Any other result also sends 0. In session
				// mode it reports CMD_NOT_AVAILABLE.
				int v = 0;

				if (result != OnlineResult.APPROVED) {
					if (result == OnlineResult.DECLINED)
						v = 1;
				}
				if (!CardReaderController.sendCommand(new SecureFrame((byte)28, new byte[] { (byte)v })))
					onError(ReaderError.DEVICE_BUSY, "");
			}
		}).start();
	}

	/**
	 * Drops queued commands and ignores replies until the next sendCommand. The headset unplug
	 * path calls this too.
	 */
	protected final void cancelSession()
	{
		if (!sessionActive)
			ensureSwipeController();
		cancelled = true;

		commandQueue.clear();
	}

	protected final void setHeadsetState(boolean pluggedIn)
	{
		if (!sessionActive) {
			ensureSwipeController();

			// The volume changes only when the state flips to plugged and the receiver has seen a
			// broadcast with a reader attached. In session mode the state goes to
			// emvSession.connect instead.
			if (headsetPlugged != pluggedIn)
			{
				if ((pluggedIn) && (headsetReceiver.received) && (headsetReceiver.connected)) {
					adjustVolume();
				}
			}
			headsetPlugged = pluggedIn;
		}
		else {
			emvSession.connect(pluggedIn);
		}
	}

	/**
	 * Used on the main thread by the card-number path of onEmvCardDataResult to read maskedPAN.
	 */
	protected static Hashtable<String, String> decodeTlv(String tlvString) {
		return TlvUtil.parseTlv(tlvString);
	}

	protected static String getSdkVersion() {
		return "2.13.0";
	}

}
