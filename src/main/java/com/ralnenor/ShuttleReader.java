package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnenor.models.Card;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * <b>Description:</b>
 * <br> Used to connect to, get a swipe from, and store profiles for a Shuttle card reader.
 * @see CardFlightReaderManager
 */
public final class ShuttleReader implements ReaderListener2
{
    /**
     * constructor and member data
     */

    public static String lastResponse = "";

    private Context context;
    private ReaderConnection connection = null;
    private boolean connected = false;
    private boolean profileLoaded = false;
    private boolean profileTried = false;

    private AudioConfig profile = null;
    private ConfigStore profileDatabase = null;

    /// Interface for CardFlightReaderManager to receive callbacks related to reader and card swipes.
    private CardFlightReaderManager callback;

    /**
     * <b>Description:</b>
     * <br> This member function instantiates a shuttle reader object.
     */
    public ShuttleReader(Context context, CardFlightReaderManager callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * <b>Description:</b>
     * <br> This member function enables the shuttle reader to capture cards.
     */
    public void startReader()
    {
        // The database must be open before the hasProfiles check in this method.
        setupProfileDatabase();
        connection = new ReaderConnection(this, context);
        connection.setDebugEnabled(true);
        connection.setSwipeTimeout(20);
        connection.register();

        final ConfigProfile configProfile = new ConfigProfile(context);
        if (configProfile.isShuttleAvailable())
        {
            if (configProfile.isShuttleCompatible())
            {
                // A stored profile takes precedence over the bundled config file.
                if(profileDatabase != null && profileDatabase.hasProfiles())
                    loadProfileFromDatabase();
                else
                    loadConfigFile();
            }
            else
            {
                loadConfigFile();
            }
        }
        else
        {
            if (callback != null)
            {
                callback.deviceNotSupported(ReaderType.SHUTTLE_READER);
            }
        }
    }

    /**
     * <b>Description:</b>
     * <br> This member function disables the shuttle reader from capturing cards.
     * If the reader is not connected, a disconnect is reported instead.
     */
    public void stopSwipe()
    {
        if (!connected)
        {
            if (callback != null)
            {
                callback.readerDisconnected();
            }
        }
        else
        {
            connection.stopSwipe();
        }
    }

    /**
     * <b>Description:</b>
     * <br> This member function sets the reader's swipe timeout to 20 seconds, or to 0 (none).
     */
    public void setSwipeTimeoutOverride(boolean swipeTimeout)
    {
        Logging.logVerbose("ShuttleReader: override swipe timeout: " +swipeTimeout);
        connection.setSwipeTimeout(swipeTimeout ? 20 : 0);
    }

    /**
     * <b>Description:</b>
     * <br> Releases the reader connection and the profile database.
     */
    public void release()
    {
        // Because the callback is cleared first, listener events arriving after release notify
        // nobody.
        callback = null;
        if (connection != null)
        {
            connection.unregister();
            connection.release();

            if(profileDatabase != null)
                profileDatabase.close();
        }
    }

    /**
     * <b>Description:</b>
     * <br> For Shuttle Reader.
     * This member function exports the shuttle config file from the res/raw folder to the phone's
     * local storage and loads it into the reader connection.
     */
    private void loadConfigFile()
    {
        // If the export fails it returns null, and configPath is then null. Each call to
        // exportConfigFileFromRaw rewrites the file from the resource.
        final String configPath = configFileExists(exportConfigFileFromRaw()) ? exportConfigFileFromRaw() : null;

        Logging.logDebug("Config exists: " + configFileExists(exportConfigFileFromRaw()));

        // Above this API level, the config loads off the main thread and connect runs only in
        // onPostExecute, after loading has finished. The other branch loads synchronously and does
        // not call connect here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        {
            new AsyncTask<ReaderConnection, Void, Long>()
                    {
                        @Override
                        protected Long doInBackground(ReaderConnection... params)
                        {
                            Logging.logDebug("Loading config in background");
                            params[0].setConfigFilePath(configPath);
                            params[0].loadConfig(true);
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Long aLong)
                        {
                            connection.connect();
                            super.onPostExecute(aLong);
                        }

                    }.execute(connection);
        }
        else
        {
            Logging.logDebug("Loading config in foreground");
            connection.setConfigFilePath(configPath);
            connection.loadConfig(true);
        }
    }

    /**
     * <b>Description:</b>
     * <br> This member function extracts the xml config file from it's resource location
     * and copies it to a location on the phone that the shuttle reader can access
     * during it's software initialization.
     * @return the path of the copied file, or null on failure
     */
    private String exportConfigFileFromRaw()
    {
        Logging.logDebug("getXMLFileFromRaw() called");
        String savePath = null;

        try
        {
            Resources resources = context.getResources();
            int keyfileId = resources.getIdentifier("raw/cardflight", "raw", context.getPackageName());

            InputStream is = resources.openRawResource(keyfileId);
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            // The old copy is removed first, so the file always holds the current resource
            // contents.
            context.deleteFile("umcfg_5_0_7.xml");

            FileOutputStream outStream = context.openFileOutput("umcfg_5_0_7.xml", Context.MODE_PRIVATE);
            outStream.write(buffer);
            outStream.close();

            File sdfilePath = context.getFilesDir();
            // This path must match the name and directory used by openFileOutput above, or the
            // reader gets a path with no file.
            savePath = String.format(Locale.US, "%s/%s", sdfilePath.getAbsolutePath(), "umcfg_5_0_7.xml");
        }
        catch (Exception e)
        {
            Logging.logDebug("GetXML Error :"+e.getLocalizedMessage());
        }

        return savePath;
    }

    /**
     * <b>Description:</b>
     * <br> This member function checks whether the config file exists on the phone.
     * @param configFilePath the path to the config file
     */
    private boolean configFileExists(String configFilePath)
    {
        if(configFilePath == null)
            return false;

        File configFile = new File(configFilePath);
        if(!configFile.exists())
            return false;

        return true;
    }

    /**
     * <b>Description:</b>
     * <br> Loads the stored profile from the database into the reader connection in the background.
     */
    public void loadProfileFromDatabase()
    {
        Logging.logDebug("Loading profile from database");
        profileTried = true;
        // The profile is read from the database at most once, and later calls reuse the cached
        // one.
        if(profile == null && profileDatabase != null)
            profile = profileDatabase.getProfile();

        Logging.logDebug("Auto config profile is loading. Profile: " + profile);

        new AsyncTask<ReaderConnection, Void, Long>()
                {
                    @Override
                    protected Long doInBackground(ReaderConnection... params)
                    {
                        // connection is null until startReader has run, and in that case nothing
                        // is loaded.
                        if(params[0] == null)
                            return null;
                        try
                        {
                            Logging.logDebug("Loading profile in background");

                            params[0].loadProfile(profile);

                            // This is set only when loadProfile returns normally. A failure leaves
                            // it false, and onReceiveMsgConnected then stores compatibility 1.
                            profileLoaded = true;
                        }
                        catch (Exception e)
                        {
                            // a profile that fails to load falls back to the bundled config file
                            loadConfigFile();
                        }
                        return null;
                    }
                }.execute(connection);
    }

    /// ReaderListener2 implementation.
    /**
     * <b>Description:</b>
     * <br> Called when card data is received from the reader.
     * @param maskedCardData the raw data of the swiped card
     * @param byStatus the status flags of the card data
     */
    @Override
    public void onReceiveMsgCardData(byte byStatus, byte[] maskedCardData)
    {
        Card card = null;
        try
        {
            card = parseCard(byStatus, maskedCardData);
        }
        catch (Exception e)
        {
            Logging.logDebug("onReceiveMsgCardData crash, cardData: " + maskedCardData.toString() + ", flagOfCardData: " + byStatus);
            e.printStackTrace();
        }

        if(callback != null)
        {
            // A null card here comes either from the short-data return or from a caught exception,
            // and both end as swipeFailed.
            if(card == null)
            {
                callback.swipeFailed();
            }
            else
            {
                callback.swipeCompleted(card);
            }
        }
    }

    /**
     * <b>Description:</b>
     * <br> This member function parses the data provided by `maskedCardData` and converts
     * it into a Card object.
     * @param byStatus the status flags of the card data
     * @param maskedCardData the raw data of the swiped card
     * @return the card, or null if the data has fewer than three '^'-separated fields
     */
    private Card parseCard(byte byStatus, byte[] maskedCardData)
    {
        byte magtekSwipe = 0x00;
        byte magtekPassive = 0x04;

        String cardText = null;
        // byStatus & 0x04 is always 0 or 4, so one of these branches always runs and cardText is
        // set before the split. Both branches decode the bytes the same way.
        if ((byStatus & magtekPassive) == magtekSwipe)
        {
            cardText = new String(maskedCardData);
        }
        else if ((byStatus & magtekPassive) == magtekPassive)
        {
            cardText = new String(maskedCardData);
        }
        
        // The raw bytes are copied before parsing so the card keeps the full unparsed data.
        byte[] originalBuffer = new byte[maskedCardData.length];
        System.arraycopy(maskedCardData, 0, originalBuffer, 0, maskedCardData.length);

        String[] stringArray = cardText.split("\\^");

        // Fewer than three '^'-separated fields returns null, which the caller reports as
        // swipeFailed.
        if (stringArray.length < 3)
            return null;

        // Characters 12 to 17 of the first field become the bin. A shorter field throws here, and
        // onReceiveMsgCardData catches that and reports a failed swipe.
        String bin = stringArray[0].substring(12, 18);
        // There is no space before the last four digits. A field ending in "1234" gives "**** ****
        // ****1234".
        String maskedCardNumber = "**** **** ****" + stringArray[0].substring(stringArray[0].length() - 4, stringArray[0].length());
        String last4 = stringArray[0].substring(stringArray[0].length() - 4, stringArray[0].length());

        // The expiry comes from the first four characters of the third field. For "2512", year is
        // 25 and month is 12, and month is passed to Card before year.
        String expiry = stringArray[2].substring(0, 4);
        Integer month = Integer.valueOf(expiry.substring(2, 4));
        Integer year = Integer.valueOf(expiry.substring(0, 2));

        String name = stringArray[1];
        String cvv = "";
        boolean isEMV = false;
        CardType cardType = CardType.fromFirstTwo(bin);

        Card card = new Card(maskedCardNumber, month, year, cvv, name, bin, last4, cardType, isEMV);
        card.setCardDataHex(ReaderType.SHUTTLE_READER, originalBuffer);

        return card;
    }


    public void onSwipeCardRequested()
    {
        // A swipe request while disconnected is ignored.
        if(connected)
        {
            connection.startSwipe();
        }
    }


    @Override
    public void onReceiveMsgToSwipeCard()
    {
        Logging.logDebug("onReceiveMsgToSwipeCard");
        if(callback != null)
        {
            callback.readyToSwipe();
        }
    }


    @Override
    public void onReceiveMsgConnected()
    {
        Logging.logDebug("onReceiveMsgConnected");
        // This flag gates stop and onSwipeCardRequested, and onReceiveMsgDisconnected clears it.
        connected = true;
        if(callback != null)
        {
            //notify that we are connected
            callback.readerConnected(ReaderType.SHUTTLE_READER);
        }
        
        SharedPreferences sp = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A value of 2 records a connection after a stored profile loaded successfully, and 1
        // records any other connection.
        if (profileLoaded)
            editor.putInt("shuttle_compatibility", 2);
        else
            editor.putInt("shuttle_compatibility", 1);
        editor.apply();
    }

    @Override
    public void onReceiveMsgDisconnected()
    {
        Logging.logDebug("onReceiveMsgDisconnected");
        connected = false;
        if(callback != null)
        {
            //notify we are disconnected
            callback.readerDisconnected();
        }
    }



    @Override
    public void onReceiveMsgTimeout(String msg)
    {
        Logging.logVerbose("onReceiveMsgTimeout : " + msg);

        // Once connected, a timeout ends a swipe; before that, it ends the connect attempt.
        if(callback != null)
        {
            if (connected)
                callback.swipeTimeout();
            else
                callback.deviceTimeout();
        }
    }


    @Override
    public void onReceiveMsgToConnect()
    {
        Logging.logDebug("onReceiveMsgToConnect");
    }


    /**
     * <b>Description:</b>
     * <br> Decides whether a request of the given type is granted.
     * Types 0, 2 and 4 are granted; types 1 and 3 report the device as not supported.
     */
    @Override
    public boolean grantRequest(int type, String message)
    {
        // Without a callback, every request is refused. Codes outside 0 to 4 are refused with no
        // notification.
        if (callback == null)
            return false;

        boolean granted = false;

        Logging.logDebug(String.format(Locale.US, "type=%s message=%s", type, message));
        switch (type)
        {
            case 0:
            case 2:
            case 4:
                granted = true;
                break;
            case 1:
                if (callback != null)
                {
                    callback.deviceNotSupported(ReaderType.SHUTTLE_READER);
                }
                break;
            case 3:
                if (callback != null)
                {
                    callback.deviceNotSupported(ReaderType.SHUTTLE_READER);
                }
                break;
        }
        return granted;
    }


    @Override
    public void onReceiveMsgNotification()
    {

    }

    @Override
    public void onReceiveMsgFailureInfo(int code, String message)
    {
        Logging.logDebug("onReceiveMsgFailureInfo: " + message);

        // After a failure, a stored profile not tried yet is tried before the device is reported
        // as not supported.
        if(!profileTried && profileDatabase != null && profileDatabase.hasProfiles())
        {
            loadProfileFromDatabase();
            return;
        }

        if(callback != null)
        {
            callback.deviceNotSupported(ReaderType.SHUTTLE_READER);
        }
    }

    @Override
    public void onReceiveMsgToCalibrateReader()
    {
        Logging.logDebug("onReceiveMsgToCalibrateReader called!");
        if(callback != null)
        {
            callback.deviceNotSupported(ReaderType.SHUTTLE_READER);
        }
    }

    private void setupProfileDatabase()
    {
        Logging.logDebug("Setting up ProfileDatabase...");
        profileDatabase = new ConfigStore(context);
        profileDatabase.open();
    }

    @Override
    public void onReceiveMsgCommandResult(int commandType, byte[] commandResult)
    {
        Logging.logDebug("onReceiveMsgCommandResult called. commandId: "+ commandType);

        // For command 7, keep the payload between the two leading and two trailing framing bytes.
        if (commandType == 0x07)
        {
            // The result must start with bytes 6 and 2 and have 3 at the second-to-last index. For
            // a 10-byte result, the 6 bytes at indexes 2 through 7 are kept.
            if (6 == commandResult[0] && 2 == commandResult[1] && 3 == commandResult[commandResult.length - 2])
            {
                byte[] rtn = new byte[commandResult.length - 4];
                System.arraycopy(commandResult, 2, rtn, 0, commandResult.length - 4);
                // lastResponse is static, so all instances share it, and each matching command 7
                // result overwrites it.
                lastResponse = new String(rtn);
            }
        }
    }

}
