/*
 * Connects to a Bluetooth device over an RFCOMM socket, reads its replies on a background thread,
 * and runs a request/reply protocol that reads and changes reader settings using frames ending in
 * 0x03 and an XOR checksum. Before writing, the command methods store a numeric request code in
 * lastState. When a reply arrives, the reader thread copies that code into state unless the reply
 * is a NAK, then posts the bytes to the Handler. handleFrame runs on the Handler's thread. It
 * turns ACK, NAK and data replies into ReaderListener callbacks, drives a four-payload sequence
 * under code 11, and for setting codes opens a single-choice dialog whose pick calls the matching
 * setter. connect starts a ConnectThread that hands its socket to a ConnectedThread; disconnect
 * and read failures close both.
 */
package com.ralnenor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothCardReader implements ReaderCommands {

    private ReaderListener listener;
    /**
     * Code of the request that the latest ACK or data reply answered; a NAK leaves it unchanged.
     * It starts at 19 and is set back to 19 when the connection is lost.
     */
    private int state = 19;
    /**
     * Code of the request most recently sent. Each command method sets it, the reader thread
     * copies it into state on ACK or data, and resetState sets it to 19 after a handled frame
     * unless state is 11.
     */
    private int lastState = -1;
    /**
     * Position 0 to 3 in the PAYLOAD_A..D sequence run while state is 11. An ACK advances it, and
     * a NAK resends the payload of the current step.
     */
    private int menuStep = 0;
    /**
     * NAKs received in a row during the state 11 sequence; every ACK in that sequence sets it back
     * to 0.
     */
    private int count = 0;
    /**
     * Dialog item checked when showOptionChoice opens, derived from byte 4 of a data reply; -1
     * leaves every item unchecked.
     */
    private int selectedOption = -1;
    /**
     * Set by the reader loop and polled by the ConnectedThread timer to fire onReady; cleared when
     * the loop ends.
     */
    private boolean connected = false;
    /**
     * True from startConnect until ConnectThread finishes or closeThreads drops it; connect
     * ignores calls while it is set.
     */
    private boolean connecting = false;
    private boolean enabled = true;
    private Context context = null;
    /**
     * Bound to the Looper of the thread that constructs this object, so all listener callbacks,
     * frame handling and dialogs run on that thread; constructing on a thread without a Looper
     * throws.
     */
    private Handler handler = new Handler();

    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Service UUID used by both socket kinds in createSocket.
     */
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;

    public BluetoothCardReader(Context context) {
        this.context = context;
    }

    /**
     * Starts an asynchronous connection. Errors come back through onMessage with id 2 for a null
     * device and id 0 when there is no Bluetooth adapter, and a call made while an attempt is
     * running is ignored. Synchronized so two callers cannot both pass the connecting check.
     */
    public synchronized void connect(BluetoothDevice device) {
    	if (device == null) {
    		showError("Can't find the com.idtech.bluetooth device<null>.", 2);
    		return;
        }
    	
        if (adapter == null) {
            showError("The com.idtech.bluetooth is unsurpported in your device.", 0);
            return;
        } else {
        	if (connecting) {
        		return;
        	} else {
        		startConnect(device);
        	}
        }
	}

	/**
	 * Closes any existing connection threads first, so only one socket is open at a time.
	 * connecting is set before the thread starts, so a connect call arriving meanwhile returns
	 * early.
	 */
	private void startConnect(BluetoothDevice device) {
		closeThreads();
        ConnectThread thread = new ConnectThread(device);
        connecting = true;
        thread.start();
        connectThread = thread;
	}
	
	/**
	 * Closes the connected streams, then the pending connect socket; connecting is cleared only
	 * when a ConnectThread existed. Closing a socket under a blocked read makes the
	 * ConnectedThread loop fail and post onConnectionLost.
	 */
	private void closeThreads() {
    	if (connectedThread != null) {
    		connectedThread.closeStreams();
    		connectedThread = null;
    	}
    	
    	if (connectThread != null) {
    		connectThread.closeSocket();
            connectThread = null;
            connecting = false;
    	}
	}
	
	/**
	 * Posts to the handler thread so onMessage never runs on a connection thread; the message is
	 * dropped if no listener is set when the post runs.
	 */
	private void showError(final String message, final int errorID) {
		handler.post(new Runnable() {
    		@Override
            public void run() {
            	if (listener != null) {
            		listener.onMessage(errorID, message);
            	}
            }
    	});
	}
	
	/**
	 * Moves a received frame from the reader thread to the handler thread; type is 0 for data, 6
	 * for ACK and 21 for NAK, the values handleFrame switches on.
	 */
	private void postFrame(final byte[] data, final int state) {
		handler.post(new Runnable() {
    		@Override
            public void run() {
            	handleFrame(data, state);
            }
    	});
	}

    /**
     * A live connection then ends through the reader loop's failure path, which posts
     * onConnectionLost and sets state to 19.
     */
    public void disconnect() {
    	closeThreads();
    }

    public void setListener(ReaderListener listener) {
    	this.listener = listener;
    }

    /**
     * Returns false when there is no connected thread or the write fails. The reply is not awaited
     * here; it arrives later through handleFrame.
     */
    public boolean sendBytes(byte[] bytes) {
    	boolean result = false;
    	if (connectedThread != null) {
    		result = connectedThread.writeBytes(bytes);
    	}
    	
    	return result;
    }

    /**
     * Uses an insecure RFCOMM socket on API level 10 and above and a secure one below;
     * Build.VERSION.SDK holds the level as a decimal string, hence the parse.
     */
    private BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket tmp = null;
        String platform = Build.VERSION.SDK;
        if (Integer.parseInt(platform) >= 10) {
            tmp = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } else {
            tmp = device.createRfcommSocketToServiceRecord(uuid);
        }
        
        return tmp;
    }

    /**
     * Called from ConnectThread once connect succeeds. Any previous ConnectedThread's streams are
     * closed before the new thread replaces it, and a null socket starts nothing.
     */
    private void startConnected(BluetoothSocket socket) {
    	if (socket == null) {
    		return;
    	}

    	if (connectedThread != null) {
    		connectedThread.closeStreams();
    	}

    	ConnectedThread connectedThread = new ConnectedThread(socket);
    	connectedThread.start();
    	BluetoothCardReader.this.connectedThread = connectedThread;
	}
    
    /**
     * Posts onReady to the handler thread; the ConnectedThread timer calls it once after the
     * reader loop has started.
     */
    private void notifyReady() {
    	handler.post(new Runnable() {
    		@Override
            public void run() {
            	if (listener != null) {
            		listener.onReady();
            	}
            }
    	});
    }

    /**
     * Creates the socket in its constructor and performs the blocking connect on its own thread,
     * then hands the socket to startConnected.
     */
    class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;

        /**
         * A failure while creating the socket is only printed and socket stays null, so run later
         * fails on connect and reports error id 1.
         */
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
    			String model = Build.MODEL;
    			// some models need the socket created on channel 1 through reflection
    			if (null != model) {
    				model = model.toUpperCase();
    				if (model.contains("")) {
    					// The method is looked up by name at runtime and invoked with channel 1;
    					// the returned Object is cast to a socket.
    					Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                		tmp = (BluetoothSocket) m.invoke(device, 1);
    				} else {
    					tmp = createSocket(device);
    				}
    			} else {
    				tmp = createSocket(device);
    			}
    			
    			socket = tmp;
    			this.device = device;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }

        /**
         * Discovery is cancelled first because an active scan slows socket connect. Any failure
         * closes the socket, clears connecting and reports error id 1 with the device name, or
         * <NULL> when the constructor failed before storing the device.
         */
        @Override
		public void run() {
            try {
                adapter.cancelDiscovery();
                socket.connect();
                startConnected(socket);
                connecting = false;
            } catch (Exception e) {
                closeSocket();
                connecting = false;
                String name = device != null ? device.getName() : "<NULL>";
                showError("Failed to connect " + name + " because of " + e.getMessage(), 1);
            }
        }

        /**
         * Close errors are ignored and socket is nulled either way, so a second call does nothing.
         */
        public void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }
            
            socket = null;
        }
    }

    /**
     * Owns the connected socket and its streams, runs the blocking read loop, and serves writes
     * from other threads through writeBytes.
     */
    class ConnectedThread extends Thread {
        private BluetoothSocket socket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        private Timer timer = null;

        /**
         * The timer checks connected every 50 ms, starting immediately. The first tick after run
         * has set it posts onReady once and cancels itself. If the streams cannot be opened, error
         * id 1 is posted, and run then fails on the null stream and ends with onConnectionLost.
         */
        public ConnectedThread(BluetoothSocket s) {
    		try {
    			socket = s;
    			inputStream = socket.getInputStream();
    			outputStream = socket.getOutputStream();
    			timer = new Timer();
    			timer.scheduleAtFixedRate(new TimerTask() {
    	        	@Override
    				public void run() {
    	        		if (connected) {
    	        			notifyReady();
    	        			timer.cancel();
    	        		}
    				}
    	        }, 0L, 50L);
    		} catch (Exception e) {
    			showError("Can't get stream because of " + e.getMessage(), 1);
            }
    	}

        /**
         * Each read of up to 1024 bytes is treated as one whole reply. A read error, a socket
         * closed by disconnect, or end of stream (read returns -1, so the array allocation throws)
         * posts onConnectionLost, sets state to 19 and ends the loop.
         */
        @Override
		public void run() {
        	byte[] inBuffer = null; 
        	int length = 0;
        	byte[] response;
        	
            while (true) {
            	// Set on every pass; the constructor's timer only needs it to become true once.
            	connected = true;
            	inBuffer = new byte[1024];
        		try {
        			length = inputStream.read(inBuffer);
        			response = new byte[length];
        			System.arraycopy(inBuffer, 0, response, 0, length);
        			
        			if (!checkAck(response, length)) {
        				// The reply is attributed to the latest request. For example, after
        				// setMode lastState is 6, so a data reply reaches handleFrame with state 6
        				// and opens the decode menu.
        				state = lastState;
        				postFrame(response, 0);
        			}
        		} catch (Exception e) {
        			e.printStackTrace();

        			handler.post(new Runnable() {
        	    		@Override
                        public void run() {
                        	if (listener != null) {
                        		listener.onConnectionLost();
                        	}
                        }
        	    	});
        			
        			connected = false;
        			state = 19;
        			closeStreams();
                    break;
                }
            }
        }

        /**
         * Cancelling the timer first keeps onReady from firing after teardown. A failed close
         * skips the remaining closes in the try, but all three fields are nulled regardless.
         * Called both from other threads through closeThreads and from the loop itself.
         */
        public void closeStreams() {
            if (timer != null) {
                timer.cancel();
            }

            try {
                if (socket != null) {
                	socket.close();
                }
                
                if (inputStream != null) {
                	inputStream.close();
                }
                
                if (outputStream != null) {
                	outputStream.close();
                }
            } catch (Exception e) {
            }
            
            socket = null;
            inputStream = null;
            outputStream = null;
        }

        /**
         * Writes and flushes the whole array. Returns false if the stream is already closed or the
         * write throws, and never throws itself.
         */
        public boolean writeBytes(byte [] bytes) {
        	boolean success = false;
        	try {
        		if (outputStream != null) {
        			outputStream.write(bytes);
        			outputStream.flush();
        			success = true;        			
        		}
    		} catch (Exception e) {
    			success = false;
    		}
        	
    		return success;
        }

        // one or two byte replies are ACK (0x06) or NAK (0x15)
        private boolean checkAck(byte[] response, int length) {
        	// Only one- or two-byte reads are checked, so a longer reply starting with 0x06 counts
        	// as data. An ACK adopts lastState like a data reply, while a NAK keeps the state left
        	// by the previous reply. Returning true stops run from posting the same bytes again as
        	// data.
        	boolean isAck = false;
        	if (length == 1 || length == 2) {
        		byte data = response[0];
        		if (data == 0x06) {    			
        			isAck = true;
        			state = lastState;
        			postFrame(response, 6);
        		} else if (data == 0x15) {
        			isAck = true;
        			postFrame(response, 21);
    			}
        	}
        	
        	return isAck;
        }
    }

	// type 0: data frame, 6: ACK, 21: NAK
	protected void handleFrame(byte[] response, int type) {
		// NAK either retries the state 11 sequence or reports onStatus. ACK reports onCommand or
		// advances the sequence. Data may open a settings dialog and then goes to onData.
		// Afterwards lastState is reset to 19 unless state is 11.
		switch(type) {
			case 21:
				if (state == 11) {
					// The current step's payload is resent while count is 0, 1 or 2. The fourth
					// NAK in a row (count 3) and any after it report onStatus(11) instead.
					if(count < 3) {
						switch(menuStep) {
						case 0:
							sendCommand(PAYLOAD_A);
							break;
						case 1:
							sendCommand(PAYLOAD_B);
							break;
						case 2:
							sendCommand(PAYLOAD_C);
							break;
						case 3:
							sendCommand(PAYLOAD_D);
							break;
						default:
							break;
						}
					}
					
					if(count >= 3 && listener != null) {
						listener.onStatus(state);
					}
					
					count++;
				} else {
					if (listener != null) {
						listener.onStatus(state);
					}
				}
				
				break;
			case 6:
				// For any code other than 11 the ACK is reported as onCommand(state); for example,
				// an ACK after setEncryption gives onCommand(10).
				switch(state) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
		    		if (listener != null) {
		    			listener.onCommand(state);
		    		}
		    		
					break;
				// Each ACK sends the next of PAYLOAD_B, C and D and moves menuStep up. The ACK to
				// D (menuStep 3) wraps menuStep to 0 and reports onCommand(11). Each resend goes
				// through sendCommand, which sets lastState to 11 again.
				case 11:
					switch(menuStep) {
					case 0:
                    	sendCommand(PAYLOAD_B);
                    	menuStep ++;
            			break;
					case 1:
                    	sendCommand(PAYLOAD_C);
                    	menuStep ++;
            			break;
					case 2:
                    	sendCommand(PAYLOAD_D);
                    	menuStep ++;
            			break;  
					case 3:
                    	menuStep = 0;
						if (listener != null) {
			    			listener.onCommand(state);
			    		}
			    		
		                break;  
					default:
						break;
					}
					
					// Clearing count after each ACK makes the NAK retry limit apply to each step
					// separately.
					count = 0;
                    break;
				default:
		    		if (listener != null) {
		    			listener.onCommand(state);
		    		}
		    		
					break;
				}
				
				break;
			// Byte 4 of the reply is read as the device's current value for the setting named by
			// state and mapped to the index of the matching dialog item, so the dialog opens with
			// that value checked.
			case 0:
				// A reply shorter than five bytes throws on response[4]. The empty catch then
				// skips the dialog, but onData is still called.
				try {
					selectedOption = -1;
					int current = state;
		            if (current == 6 && enabled) {
	            		// Example: state 6 with response[4] equal to 0x32 gives selectedOption 2,
	            		// and the decode menu opens with its third item checked. An unlisted byte
	            		// leaves -1, with nothing checked.
	            		switch(response[4]) {
	                        case 0x30:
	                        	selectedOption = 0x00;
	                            break;
	                        case 0x31:
	                        	selectedOption = 0x01;
	                            break;
	                        case 0x32:
	                        	selectedOption = 0x02;
	                            break;
	                        case 0x33:
	                        	selectedOption = 0x03;
	                            break;        
	                        case 0x34:
	                        	selectedOption = 0x04;
	                            break;  
	                        default:
	                        	break;
	                    }
	            		
	            		showDecodeMenu();
		            } else if (current == 10 && enabled) {
	            		// Reversed on purpose to follow the menu's command order {0x32, 0x31}:
	            		// 0x32 maps to item 0 and 0x31 to item 1.
	            		switch(response[4]) {
	            		case 0x31:
	            			selectedOption = 0x01;
	            			break;
	            			
	            		case 0x32:
	            			selectedOption = 0x00;
	            			break;
	            			
	            		default:
	                		break;
	            		}
	            		
	                	showEncryptionMenu();
		            } else if (current == 8 && enabled) {
	            		switch(response[4]) {
	            		case 0x30:
	            			selectedOption = 0x00;
	            			break;
	            			
	            		case 0x31:
	            			selectedOption = 0x01;
	            			break;
	            			
	            		default:
	                		break;
	            		}
	            		
	            		showFixKeyMenu();
		            } else if (current == 7 && enabled) {
	            		// 0x0D maps to item 0 and 0x00 to item 1. Any other byte selects item 2,
	            		// the Others entry that asks for a custom character.
	            		switch(response[4]) {
	            		case 0x0D:
		            		selectedOption = 0x00;
							break;
							
	            		case 0x00:
	            			selectedOption = 0x01;
							break;
							
	            		default:
		            		selectedOption = 0x02;
		            		break;
	                    }
	            		
	            		showEndMarkerMenu();
		            } else if (current == 2 && enabled) {
	            		switch(response[4]) {
	            		case 0x30:
	            			selectedOption = 0x00;
	                        break;
	                    case 0x31:
	                    	selectedOption = 0x01;
	                        break;
	                    case 0x32:
	                    	selectedOption = 0x02;
	                        break;
	                    case 0x33:
	                    	selectedOption = 0x03;
	                        break;
	                    case 0x34:
	                    	selectedOption = 0x04;
	                        break;
	                    case 0x35:
	                    	selectedOption = 0x05;
	                        break;
	                    case 0x36:
	                    	selectedOption = 0x06;
	                        break;
	                    case 0x37:
	                    	selectedOption = 0x07;
	                        break;
	                    case 0x38:
	                    	selectedOption = 0x08;
	                        break;
	                    case 0x39:
	                    	selectedOption = 0x09;
	                        break;
	                    default:
	                    	break;
	            		}
	            		
	            		showTrackRequireMenu();
		            } else if (current == 3 && enabled) {
	            		switch(response[4]) {
	            		case 0x0D:
		            		selectedOption = 0x00;
		            		break;
		            		
	            		case 0x00:
	            			selectedOption = 0x01;
		            		break;
		            		
	            		default:
		            		selectedOption = 0x02;
		            		break;
	            		}
	            		
	            		showStartMarkerMenu();
		            }
				} catch (Exception e) {
				}
	            
	            if (listener != null) {
	    			listener.onData(state, response);
	    		}
				
	            break;
            default:
            	break;
        }
        
        // While state is 11, lastState stays 11 so retries and later replies in the sequence still
        // map to 11. Any other frame resets it to 19, so a reply arriving without a new request is
        // reported with state 19.
        if (state != 11) {
        	resetState(); 
        }
	}
	
	/**
	 * Types 0 and 1 allow 15 characters, types 2 and 3 allow 6, and any other type allows one; a
	 * length filter enforces this and a toast states it. On confirm, non-empty text goes to
	 * sendLabel (0), sendValue (1), the track chooser (2, 3), or as its first character to
	 * sendChar (4) or setTrackEnd (5). Empty text sends nothing.
	 */
	public final void promptInput(final int type) {
    	final Context context = this.context;
    	final EditText inputField = new EditText(context);
        if (type <= 3 && type >= 0) {
        	int limitation = 6;
            if (type == 0 || type == 1) {
            	limitation = 15;
            }
            
        	inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitation)});
        	Toast.makeText(context, "Can only input " + limitation + " characters.", Toast.LENGTH_SHORT).show();
        } else {
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            Toast.makeText(context, "Can only input 1 character.", Toast.LENGTH_SHORT).show();
        }
        
        inputField.addTextChangedListener(new TextWatcher() {
        	// Holds the text before the latest edit; restoring it undoes an edit that added a
        	// character flagged by hasSpecialChar. setText re-enters the watcher, but the restored
        	// text passes the check, so it does not loop.
        	String pre = inputField.getText().toString();
        	
        	@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
				pre = s.toString();
			}
        	
        	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (ReaderUtils.hasSpecialChar(s.toString())) {
        		    inputField.setText(pre);
					Toast.makeText(context, "Can't input \"% E ? ; +\" characters", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
        });
        
        final String title = "Input";
        final String confirm = "";
        final String cancel = "Cancel";
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
    	dlgAlert.setTitle(title)
                .setView(inputField)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog, int which) {
                		String inputContent = inputField.getText().toString();
                		if (inputContent != null && !"".equals(inputContent)) {          		
                    		switch(type) {                            
                            case 0:
                            	sendLabel(inputContent);
                    			break;
                            case 1:
                            	sendValue(inputContent);
                    			break;
                            case 2:
                            	// 0x34 to 0x36 are exactly the values writeTrack1 accepts, as 0x37
                            	// to 0x39 are for writeTrack2.
                            	int[]cmd1 = {0x34, 0x35, 0x36};
                            	showTrackChoice(context, inputContent, cmd1, type); 
                            	break;
                            case 3:
                            	int[]cmd2 = {0x37, 0x38, 0x39};
                            	showTrackChoice(context, inputContent, cmd2, type); 
                            	break;
                            case 4:
                            	sendChar(inputContent.charAt(0));
                            	break;
                            case 5:
                            	setTrackEnd(inputContent.charAt(0));
                            	break;
                            default:
                            	break;
                    		}
                    		
                        	dialog.cancel();
                		}
                	}
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog, int indx) {
                		dialog.cancel();
                	}
                })
    	        .show();
    }
    	
    /**
     * The chosen index 0 to 2 picks from commands, so Track1 sends commands[0]. Type 2 routes to
     * writeTrack1 and type 3 to writeTrack2.
     */
    private void showTrackChoice(Context context, final String content, final int[] commands, final int type) {
    	final String title = "Choose Track";
    	final String[] opitons = {"Track1", "Track2", "Track3"};
    	final String cancel = "Cancel";
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(opitons, -1, new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		if (type == 2)
            			writeTrack1(commands[which], content);
            		else if (type == 3)
            			writeTrack2(commands[which], content);
            		
            		dialog.cancel();
            	}
            })
            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int indx) {
            		dialog.cancel();
            	}
            })
            .show(); 
    }
    
    /**
     * Types 2, 3, 6, 7, 8 and 10 equal the request codes set by the setters they call, so a data
     * reply with state 6 opens a dialog whose choice calls setMode. Types 0 and 1 send fixed
     * payloads N to P through sendDefault and K to M through sendPlain.
     */
    private void showOptionChoice(Context context, final String[] opitons, final int[] commands, final int type) {
    	final String title = "Your Choice";
    	final String cancel = "Cancel";
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(opitons, selectedOption, new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		switch(type) {
            			case 0:
            				switch(which) {
            				case 0:
            					sendDefault(PAYLOAD_N);
            					break;
            				case 1:
            					sendDefault(PAYLOAD_O);
            					break;
            				case 2:
            					sendDefault(PAYLOAD_P);
            					break;
            				default:
            					break;
            				}
            				
            				break;
            			case 1:
            				switch(which) {
            				case 0:
            					sendPlain(PAYLOAD_K);
            					break;
            				case 1:
            					sendPlain(PAYLOAD_L);
            					break;
            				case 2:
            					sendPlain(PAYLOAD_M);
            					break;
            				default:
            					break;
            				}
            				
            				break;
                    	case 2:
                            setTrackRequire(commands[which]);
                            break;
                    	case 3:
                            // Item 2 of the marker menus is Others: it opens a one-character
                            // prompt (type 4 for the start marker, 5 for the end marker) instead
                            // of sending commands[2].
                            if (which == 2) {
                                promptInput(4);
                            } else {
                            	sendChar((char)commands[which]);
                            }
                    		
                            break;
                        case 6:
                        	setMode(commands[which]);
                            break;
                        case 7:
                        	if (which == 2) {
                                promptInput(5);
                            } else {
                            	setTrackEnd(commands[which]);
                            }
                        	
                            break;
                        case 8:
                        	setFixKey(commands[which]);
                            break;
                        case 10:
                        	setEncryption(commands[which]);
                            break;
                        default:
                    		break;
                    }
            		
            		dialog.cancel();
            	}
            })
            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int indx) {
            		dialog.cancel();
            	}
            })
            .create()
        .show(); 
    }

	/**
	 * Item i sends 0x30 + i through setMode, matching the 0x30 to 0x34 range setMode accepts.
	 */
	protected void showDecodeMenu() {
		int[]cmds = {0x30, 0x31, 0x32, 0x33, 0x34};
		String[]opns = {"Raw Data Decoding in Both Directions, send out in ID TECH mode", 
			    "Decoding in Both Directions", "Moving stripe along head in direction of encoding", 
			    "Moving stripe along head against direction of encoding",
			    "Raw Data Decoding in Both Directions, send out in other mode"};
		
		showOptionChoice(context, opns, cmds, 6);
	}

	/**
	 * 0x32 comes first, which is why handleFrame maps a reply byte of 0x32 to item 0.
	 */
	protected void showEncryptionMenu() {
		int[]cmds = {0x32, 0x31};
		String[]opns = {"Enable AES Encryption", "Enable TDES Encryption"};
		showOptionChoice(context, opns, cmds, 10);
	}

	protected void showFixKeyMenu() {
		int[]cmds = {0x30, 0x31};
		String[]opns = {"Fix Key", ""};
		showOptionChoice(context, opns, cmds, 8);
	}

	/**
	 * Ten items map to 0x30 through 0x39, the full range setTrackRequire accepts; handleFrame maps
	 * reply byte 0x3n back to item n.
	 */
	protected void showTrackRequireMenu() {
		int[]cmds = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39};
		String[]opns = {"Any Track", "Require Track 1 Only", 
			    "Require Track 2 Only", "Require Track 1 and Track 2",
			    "Require Track 3 Only", "Require Track 1 and Track 3",
			    "Require Track 2 and Track 3", "Require All Tracks", 
			    "Any Track 1 and 2", "Any Track 2 and 3"};
		
		showOptionChoice(context, opns, cmds, 2);
	}

	/**
	 * The order 0x0D, 0x00, Others must match handleFrame's mapping for state 3, which checks item
	 * 2 for any other byte.
	 */
	protected void showStartMarkerMenu() {
		int[]cmds = {0x0D, 0x00, 0x01};
		String[]opns = {"", "NONE(00h)", "Others"};
		
		showOptionChoice(context, opns, cmds, 3);
	}

	/**
	 * Same order as the start marker menu, matching handleFrame's mapping for state 7.
	 */
	protected void showEndMarkerMenu() {
		int[]cmds = {0x0D, 0x00, 0x01};
		String[]opns = {"", "NONE(00h)", "Others"};
		
		showOptionChoice(context, opns, cmds, 7);
	}
    
    /**
     * Text longer than 15 characters is cut to 15 and sent without control bytes under code 12. A
     * null label or an over-long byte count makes the frame building throw; the catch swallows it
     * and nothing is sent.
     */
    public void sendLabel(String label) {
        try {
            String limitLabel = label;
            if (label != null && label.length() > 15) {
            	limitLabel = label.substring(0, 15);
            }

            lastState = 12;
            byte [] payload = buildFrame(limitLabel, new byte[]{});
            sendBytes(payload);
        } catch (Exception ex) {
        }
    }
    
    // control bytes, encoded text, ETX and a checksum over all of them
    private byte[] buildFrame(String label, byte[] control) {
    	// The checksum equals the XOR of every byte before it. Example: "AB" with no control bytes
    	// encodes to 03 02 41 42, whose XOR is 0x02; XOR with 0x03 gives 0x01, so the frame is 03
    	// 02 41 42 03 01.
    	byte[] labelSec = encodeText(label);
        int cmdSize = control.length;
        int size = labelSec.length + cmdSize + 2;
        byte[] payload = new byte[size];
        payload[size - 2] = 0x03;
        System.arraycopy(control, 0, payload, 0, cmdSize);
        System.arraycopy(labelSec, 0, payload, cmdSize, labelSec.length);
        payload[size - 1] = (byte)(ReaderUtils.computeChecksum(control) ^ ReaderUtils.computeChecksum(labelSec) ^ 0x03);
        
        return payload;
    }
    
    /**
     * Prefixes the text bytes with the byte count plus one, then the character count, each written
     * as its decimal digits read as hex: 12 characters give 0x13 then 0x12. A value of 80 or more
     * no longer fits a byte, and parseByte throws NumberFormatException. Null text returns null.
     */
    private byte[] encodeText(String display) {
    	byte[] encodeText = null;
    	if (display != null) {
    		// getBytes uses the platform default charset, so non-ASCII text makes the byte count
    		// differ from the character count.
    		byte[] labelSec = display.getBytes();
	        byte labelSize = Byte.parseByte(new StringBuilder().append(display.length()).toString(), 16);
	        byte alignSize = Byte.parseByte(new StringBuilder().append(labelSec.length + 1).toString(), 16);
	        int size = labelSec.length + 2;
	        encodeText = new byte[size];
	        encodeText[0] = alignSize;
	        encodeText[1] = labelSize;
	        System.arraycopy(labelSec, 0, encodeText, 2, labelSec.length);
    	}
        
        return encodeText;
    }

    /**
     * Same 15-character cap, framing and code 12 as sendLabel, with the same swallowed failures.
     */
    public void sendValue(String value) {
        try {
            String limitValue = value;
            // check the whether the value length is valid and legal.
            if (value != null && value.length() > 15) {
            	limitValue = value.substring(0, 15);
            }

            lastState = 12;
            byte [] payload = buildFrame(limitValue, new byte[]{});
            sendBytes(payload);
        } catch (Exception ex) {
        }
    }

    /**
     * Frame layout is 02 53 1D 01 value 03 checksum. payload[6] is still 0 when the checksum runs,
     * so it covers bytes 0 to 5; for example, 0x30 gives 0x7E. Values outside 0x30 to 0x34 send
     * nothing and leave lastState unchanged.
     */
    public void setMode(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x1D;
        payload[3] = 0x01;
        payload[5] = 0x03;
        switch(type) {
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
                payload[4] = (byte)type;
                payload[6] = ReaderUtils.computeChecksum(payload);
            	lastState = 6;
                sendBytes(payload);
                break;
            default:
                break;
        }
    }
    
    /**
     * Same seven-byte layout with function byte 0x4C. Accepts 0x30 to 0x32 and records code 10,
     * which routes the reply to the encryption dialog.
     */
    public void setEncryption(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x4C;
        payload[3] = 0x01;
        payload[5] = 0x03;
        switch(type) {
            case 0x30:
            case 0x31:
            case 0x32:
                payload[4] = (byte)type;
                payload[6] = ReaderUtils.computeChecksum(payload);
            	lastState = 10;
                sendBytes(payload);
                break;
            default:
                break;
        }
    }
    
    /**
     * Function byte 0x58; only 0x30 and 0x31 are sent, under code 8.
     */
    public void setFixKey(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x58;
        payload[3] = 0x01;
        payload[5] = 0x03;
        switch(type) {
            case 0x30:
            case 0x31:
                payload[4] = (byte)type;
                payload[6] = ReaderUtils.computeChecksum(payload);
                lastState = 8;
                sendBytes(payload);
                break;
            default:
                break;
        }
    }
    
    /**
     * Function byte 0x13; 0x30 to 0x39 are sent under code 2, and other values send nothing.
     */
    public void setTrackRequire(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x13;
        payload[3] = 0x01;
        payload[5] = 0x03;
        switch(type) {
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
                payload[4] = (byte)type;
                payload[6] = ReaderUtils.computeChecksum(payload);
                lastState = 2;
                sendBytes(payload);
                break;
            default:
                break;
        }
    }
    
    /**
     * Only characters 0x00 to 0x7F are sent, so the byte cast keeps the value; other characters
     * send nothing. Code 3 ties the reply to the start marker dialog.
     */
    public void sendChar(char character) {
    	if (character >= 0x00 && character <= 0x7F) {   		
            byte[] payload = new byte[7];
            payload[0] = 0x02;
            payload[1] = 0x53;
            payload[2] = 0x17;
            payload[3] = 0x01;        
            payload[4] = (byte)character;
            payload[5] = 0x03;
            lastState = 3;
            payload[6] = ReaderUtils.computeChecksum(payload);
            sendBytes(payload);
    	}
    }
    
    /**
     * Unlike the other setters, any value is sent. Only 0x30 and 0x31 set a code (4 and 5); other
     * values leave lastState as it was.
     */
    public void setSubMode(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x1A;
        payload[3] = 0x01;
        payload[5] = 0x03;
        switch(type) {
            case 0x30:
            	lastState = 4;
                break;
            case 0x31:
            	lastState = 5;
                break;
            default:
                break;
        }
        
        payload[4] = (byte)type;
        payload[6] = ReaderUtils.computeChecksum(payload);
        sendBytes(payload);
    }
    
    /**
     * Any value is sent, truncated to its low eight bits by the cast, under code 7.
     */
    public void setTrackEnd(int type) {
        byte[] payload = new byte[7];
        payload[0] = 0x02;
        payload[1] = 0x53;
        payload[2] = 0x21;
        payload[3] = 0x01;
        payload[4] = (byte)type;
        payload[5] = 0x03;
        lastState = 7;
        payload[6] = ReaderUtils.computeChecksum(payload);
        sendBytes(payload);
    }
    
    /**
     * Text is capped at 6 characters and framed after the three control bytes 02 53 type. Only
     * types 0x34 to 0x36 are sent, under code 1.
     */
    public void writeTrack1(int type, String track) {
        String limitTrack = track;
        if (track != null && track.length() > 6) {
        	limitTrack = track.substring(0, 6);
        }

        byte[] payload = new byte[3];
        payload[0] = 0x02;
        payload[1] = 0x53;
        
        switch(type) {
            case 0x34:
            case 0x35:
            case 0x36:
            	payload[2] = (byte)type;
            	lastState = 1;
            	sendBytes(buildFrame(limitTrack, payload));
                break;
            default:
                break;
        }
    }
    
    /**
     * Works like writeTrack1 for types 0x37 to 0x39, recorded as code 0, the same code sendDefault
     * uses.
     */
    public void writeTrack2(int type, String track) {
        String limitTrack = track;
        if (track != null && track.length() > 6) {
        	limitTrack = track.substring(0, 6);
        }
        
        byte[] payload = new byte[3];
        payload[0] = 0x02;
        payload[1] = 0x53;
        
        switch(type) {
            case 0x37:
            case 0x38:
            case 0x39:
            	payload[2] = (byte)type;
            	lastState = 0;
            	sendBytes(buildFrame(limitTrack, payload));
                break;
            default:
                break;
        }
    }

    /**
     * Code 11 makes the ACK or NAK to this payload drive the PAYLOAD_A..D sequence in handleFrame.
     */
    protected void sendCommand(byte[] cmd){
    	lastState = 11;
    	sendBytes(cmd);
    }
    
    /**
     * Code 1, shared with writeTrack1.
     */
    public void sendPlain(byte[] cmd) {
    	lastState = 1;
    	sendBytes(cmd);
	}
    
    /**
     * Code 0, shared with writeTrack2.
     */
    public void sendDefault(byte[] cmd) {
    	lastState = 0;
    	sendBytes(cmd);
	}
    
    /**
     * Changes only lastState, not state; a reply arriving before the next request is then recorded
     * with state 19.
     */
    public void resetState() {
    	lastState = 19;	
	}
    
}
