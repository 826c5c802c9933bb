/*
 * Streams motion data from a Bluetooth LE sensor and can record it to a text file. Streaming is
 * started and stopped by writing a one-byte command to a configuration characteristic of the
 * streaming service, so that service must have been discovered first. Each notification on the
 * streaming characteristic is split into 14-byte packets, each turned into a frame of three
 * gyroscope and three accelerometer values stamped with an unwrapped packet counter. Each frame is
 * passed on through sendNewData. While logging is enabled and an exercise is running, each frame
 * is also written as one line to the logger created on the last start.
 */
package hoop.hooppremium.portabiles.sensors;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import hoop.hooppremium.motor.Algorithms;
import hoop.hooppremium.portabiles.BleGattAttributes;
import hoop.hooppremium.portabiles.SensorDataProcessor;
import hoop.hooppremium.portabiles.SensorInfo;
import hoop.hooppremium.portabiles.dataframe.AccelDataFrame;
import hoop.hooppremium.portabiles.dataframe.GyroDataFrame;
import hoop.hooppremium.portabiles.dataframe.SensorDataFrame;
import hoop.hooppremium.portabiles.enums.HardwareSensor;
import hoop.hooppremium.utils.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class HoopSensor extends GenericBleSensor {
    /**
     * Number of times the 15-bit packet counter has wrapped; combined with the raw counter it
     * gives a timestamp that keeps growing across wraps.
     */
    private int globalCounter = 0;
    /**
     * Raw counter of the last forwarded packet, used to detect gaps and wraps.
     */
    private int lastCounter = 0;
    private static final int PACKET_SIZE = 14;

    private BluetoothGattService mStreamingService;
    private Algorithms algorithm;
    private boolean mLoggingEnabled;
    private HoopDataLogger mDataLogger;

    private boolean isAlgorithmInit = false;

    private final static UUID HOOP_STREAMING_SERVICE   =UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID HOOP_CONFIG           = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID HOOP_STREAMING    = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    static {
        BleGattAttributes.addService(HOOP_STREAMING_SERVICE, "Hoop Sensor Streaming");
        BleGattAttributes.addCharacteristic(HOOP_CONFIG, "Hoop Sensor Configuration");
        BleGattAttributes.addCharacteristic(HOOP_STREAMING, "Hoop Stream IMU Data");
    }

      /**
       * The sensor's name and address come from the SensorInfo; the processor receives the decoded
       * frames.
       */
      public HoopSensor(Context context, SensorInfo sensorInfo, SensorDataProcessor sensorDataProcessor) {
        super(context, sensorInfo.getName(), sensorInfo.getDeviceAddress(), sensorDataProcessor, 200);
    }

    /**
     * The parent's streaming state changes only after the start command is written. Each
     * successful start opens a new log file when logging is enabled.
     */
    public void startStreaming() {
        if (send(HoopSensorCommands.START_STREAMING)) {
            super.startStreaming();
            if (mLoggingEnabled) {
                mDataLogger = new HoopDataLogger(mContext);
            }
        } else {
            Log.e(TAG, "startStreaming failed!");
        }

    }

    /**
     * Closing the logger makes its writer null, so frames arriving after the stop are not written.
     */
    public void stopStreaming() {
        if (send(HoopSensorCommands.STOP_STREAMING)) {
            super.stopStreaming();
            if (mDataLogger != null) {
                mDataLogger.completeLogger();
            }
        } else {
            Log.e(TAG, "stopStreaming failed!");
        }
    }

    /**
     * The parent class gets the first chance to handle the value; true means some class consumed
     * it.
     */
    protected boolean onNewCharacteristicValue(BluetoothGattCharacteristic characteristic, boolean isNotification) {
        if (super.onNewCharacteristicValue(characteristic, isNotification)) {
            return true;
        }

        if (HOOP_STREAMING.equals(characteristic.getUuid())) {
            extractSensorData(characteristic);
            return true;
        }

        return false;
    }

    // Each packet holds 3 gyro and 3 accel int16 values followed by a 15-bit counter
    private void extractSensorData(BluetoothGattCharacteristic characteristic) {
        byte[] mValue = characteristic.getValue();
        // A notification may carry several whole packets. Any other length drops the whole
        // notification. An empty value passes this check and the loop below does nothing.
        if ( mValue.length % PACKET_SIZE != 0) {
            Log.e(TAG, "Wrong BLE Packet Size!");
            return;
        }

        for (int blePackcount = 0; blePackcount < mValue.length; blePackcount += 14) {
            double[] mGyro = new double[3];
            double[] mAccel= new double[3];
            int offset = blePackcount;
            // Reads little-endian signed 16-bit values, gyroscope first, then accelerometer.
            for (int i = 0; i < 3; i++) {
                mGyro[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset +=2;
            }
            for (int i = 0; i < 3; i++) {
                mAccel[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset +=2;
            }
            // The two counter bytes are read high byte first and the top bit is masked off, giving
            // 0..32767; for example bytes 0x81 0x02 give 258.
            int ctr = (mValue[offset] & 0x7f) << 8 | (mValue[offset + 1] & 0xFF);
            // The forward distance modulo 32768 is 1 for the next packet. For example, last 32767
            // and ctr 0 give 1, so nothing is logged. Last 5 and ctr 8 give 3, so a loss is
            // logged. A repeated counter gives 0 and is not reported.
            if (((ctr - lastCounter + 32768) % 32768) > 1) {
                Log.w(TAG, this + ": BLE Packet Loss!");
            }
            // Any drop in the counter is counted as a wrap. For example, after one wrap ctr 3
            // becomes timestamp 32771.
            if (ctr < lastCounter) {
                globalCounter += 1;
            }

            HoopDataFrame data = new HoopDataFrame(this, globalCounter * 32768 + ctr, mAccel, mGyro);
            // Once streaming has stopped, this packet and the rest of the notification are
            // discarded, and lastCounter keeps its old value.
            if (data.getOriginatingSensor().isStreaming() == false) {
                return;
            }
            sendNewData(data);
            lastCounter = ctr;


            // Writing also depends on the shared exercise flag, so frames outside an exercise are
            // forwarded but not recorded.
            if (mLoggingEnabled && Constants.Algorithms.isExerciseStarted && mDataLogger != null) {
                mDataLogger.writeData(data);
            }
        }
    }

    /**
     * Notifications are enabled for the streaming characteristic in addition to whatever the
     * parent enables.
     */
    protected boolean shouldEnableNotification(BluetoothGattCharacteristic characteristic) {
        if (super.shouldEnableNotification(characteristic)) {
            return true;
        }

        if (HOOP_STREAMING.equals(characteristic.getUuid())) {
            return true;
        }

        return false;
    }

    /**
     * Storing the service here is what lets send() work; until this service is discovered every
     * command fails.
     */
    protected void onDiscoveredService(BluetoothGattService service) {
        super.onDiscoveredService(service);
        if (HOOP_STREAMING_SERVICE.equals(service.getUuid())) {
            mAvailableSensors.add(HardwareSensor.ACCELEROMETER);
            mAvailableSensors.add(HardwareSensor.GYROSCOPE);
            mStreamingService = service;
        }
    }

    private boolean send(HoopSensorCommands command) {
        Log.d(TAG, "Sending " + command + " command to " + getName());
        return send(new byte[] { command.cmd });
    }

    /**
     * Writes to the configuration characteristic without waiting for a response. The result is the
     * return value of writeCharacteristic, false when the service or characteristic is missing.
     */
    private boolean send(byte[] data)
    {
        if (mStreamingService == null) {
            Log.w(TAG, "Service not found");
            return false;
        }
        BluetoothGattCharacteristic mSend = mStreamingService.getCharacteristic(HOOP_CONFIG);
        if (mSend == null) {
            Log.w(TAG, "Send characteristic not found");
            return false;
        }
        mSend.setValue(data);
        mSend.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return mGatt.writeCharacteristic(mSend);
    }

    private enum HoopSensorCommands {
        START_STREAMING ( (byte) 0xc2 ),
        STOP_STREAMING ( (byte) 0xc1 );

        private byte cmd;

        HoopSensorCommands(byte value) {
            this.cmd = value;
        }

    }

    /**
     * Immutable-style frame holding one packet's readings. The stored timestamp is the unwrapped
     * packet counter, not clock time.
     */
    public static class HoopDataFrame extends SensorDataFrame implements AccelDataFrame, GyroDataFrame {

        private double[] accel;
        private double[] gyro;
        private long timestamp;

        public HoopDataFrame(GenericBleSensor originatingSensor, long timeStamp, double[] mAccel, double [] mGyro) {
            super(originatingSensor, timeStamp);
            // Both arrays must hold exactly x, y and z. The arrays are stored as given, so the
            // caller must not reuse them.
            if (mAccel.length != 3 || mGyro.length !=3) {
                throw new IllegalArgumentException("Illegal array size for " + ((mAccel.length != 3) ? "acceleration" : "gyroscope") + " values! ");
            }
            this.accel = mAccel;
            this.gyro = mGyro;
            this.timestamp = timeStamp;
        }

        @Override
        public double getGyroX() {
            return gyro[0];
        }

        @Override
        public double getGyroY() {
            return gyro[1];
        }

        @Override
        public double getGyroZ() {
            return gyro[2];
        }

        @Override
        public double getAccelX() {
            return accel[0];
        }

        @Override
        public double getAccelY() {
            return accel[1];
        }

        @Override
        public double getAccelZ() {
            return accel[2];
        }

        @Override
        public String toString() {
            return "<" + originatingSensor.getDeviceName() + ">\tctr=" + timestamp + ", accel: " +  Arrays.toString(accel) + ", gyro: " + Arrays.toString(gyro);
        }
    }

    /**
     * Inner class, so it reads the enclosing sensor's sampling rate and device name. If any step
     * fails, isWritable stays false and writes and completion become no-ops instead of errors.
     */
    public class HoopDataLogger
    {

        private static final String SEPARATOR = " ";
        private static final String DELIMITER = "\r\n";
        private boolean mStorageWritable;
        private boolean mFileCreated;
        private String mHeader;
        private String mFilename;
        private File mFileHandler;
        private Context mContext;

        private BufferedWriter mBufferedWriter;
        private int cleft;
        private int cright=0;
        private String dirName = "/HOOP/motor/";
        public HoopDataLogger(Context context) {
            // The header's column names follow the order of the fields each writeData line
            // produces.
            mHeader = "samplingrate " + (int) HoopSensor.this.getSamplingRate() + DELIMITER
                    + "timestamp index bpm acc_x acc_y acc_z gyr_x gyr_y gyr_z class transfer beep" + DELIMITER;
            mContext = context;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String currentDateandTime = simpleDateFormat.format(new Date());
            // The file name is the device name plus the creation time to the second.
            mFilename = HoopSensor.this.getDeviceName() + "_" + currentDateandTime + ".txt";
            // Shared static slots record the first logger's file name and then the first different
            // one, so two sensors logging together each fill one slot.
            if ("".equals(Constants.Files.filename1)){
                Constants.Files.filename1 = mFilename;
            }
            if (!mFilename.equals(Constants.Files.filename1) && "".equals(Constants.Files.filename2)){
                Constants.Files.filename2 = mFilename;
            }

            // Without both storage permissions no file or writer is created, and a short message
            // is shown instead.
            if (checkPermissions()) {
                createFile();
                prepareWriter();
            } else {
                Toast.makeText(mContext, "Permissions to write external storage needed!", Toast.LENGTH_SHORT).show();
            }
        }

        private boolean checkPermissions() {
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private void createFile() {

            String state = Environment.getExternalStorageState();
            File filePath=null;
            // External storage is used only when mounted writable; otherwise the data directory is
            // tried as a fallback.
            switch (state) {
                case Environment.MEDIA_MOUNTED:
                    filePath = Environment.getExternalStorageDirectory();
                    mStorageWritable = true;
                    break;
                case Environment.MEDIA_MOUNTED_READ_ONLY:
                    mStorageWritable = false;
                    Log.e(TAG, "SD card only readable!");
                    break;
                default:
                    mStorageWritable = false;
                    Log.e(TAG, "SD card not readable and writable!");
                    break;
            }
            if (!mStorageWritable) {
                filePath = Environment.getDataDirectory();
                if (filePath.canWrite()) {
                    mStorageWritable = true;
                } else {
                    Log.e(TAG, "External storage not readable and writable!");
                    Toast.makeText(mContext, "External storage not readable and writable!", Toast.LENGTH_SHORT).show();
                }
            }
            if (mStorageWritable) {
                try {
                    File file = new File(filePath, dirName);
                    // mkdirs returns false when the directory already exists, so existence is
                    // checked before treating it as a failure.
                    mFileCreated = file.mkdirs();
                    if (!mFileCreated) {
                        mFileCreated = file.exists();
                        if (!mFileCreated) {
                            Log.e(TAG, "File could not be created!");
                            return;
                        } else {
                            Log.i(TAG, "Working directory is " + file.getAbsolutePath());
                        }
                    }
                    mFileHandler = new File(file + "/" + mFilename);
                    // An existing file with the same name is accepted, and the FileWriter opened
                    // later replaces its contents.
                    mFileCreated = mFileHandler.createNewFile();
                    if (!mFileCreated) {
                        mFileCreated = mFileHandler.exists();
                        if (!mFileCreated) {
                            Log.e(TAG, "File could not be created!");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception on dir and file create!", e);
                    mFileCreated = false;
                }
            }
        }

        /**
         * The header is written at once, so it comes before any data line.
         */
        private void prepareWriter() {
            if (mStorageWritable && mFileCreated) {
                try {
                    FileWriter mFw = new FileWriter(mFileHandler);
                    mBufferedWriter  = new BufferedWriter(mFw);
                    mBufferedWriter.write(mHeader);
                } catch (Exception e) {
                    Log.e(TAG, "Exception on dir and file create!", e);
                    mFileCreated = false;
                }
            }
        }

        public void writeData(HoopDataFrame data) {
            if (isWritable()) {
                try {
                    // The index column is the frame timestamp minus the shared start timestamp,
                    // plus one. For example, timestamp 1000 with start 990 gives 11.0.
                    float stime = (float) data.getTimestamp() - (float) Constants.Portabiles.startTimestamp;
                    // The first column is the wall-clock time in milliseconds at the moment of
                    // writing, not the sensor counter.
                    String rootTime = String.valueOf(System.currentTimeMillis());
                    stime +=1;
                    String outputLabel;
                    String transferLabel;
                    // The text of the sensor's toString before its first colon decides the side. A
                    // match with the left sensor name picks the left labels, and any other value
                    // picks the right ones.
                    String[] splits = data.getOriginatingSensor().toString().split(":");
                    if(Objects.equals(splits[0], Constants.SensorInfo.nameLeftSensor)){
                        outputLabel = Constants.Algorithms.outputL;
                        transferLabel = Constants.Algorithms.transferL;
                    }else{
                        outputLabel = Constants.Algorithms.outputR;
                        transferLabel = Constants.Algorithms.transferR;
                    }
                    String beepF;
                    if (Constants.Algorithms.isBeep){
                        beepF = "1";
                    }else{
                        beepF = "0";
                    }
                    String bw = rootTime + " " + String.valueOf(stime) + " " + String.valueOf(Constants.SensorInfo.bpm) + " " + data.getAccelX() + SEPARATOR + data.getAccelY() + SEPARATOR + data.getAccelZ() + SEPARATOR
                            + data.getGyroX() + SEPARATOR + data.getGyroY() + SEPARATOR + data.getGyroZ() +  SEPARATOR + outputLabel + SEPARATOR + transferLabel + SEPARATOR + beepF + DELIMITER;
                    // An IOException here loses only this line; logging continues with the next
                    // frame.
                    mBufferedWriter.write(bw);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void completeLogger() {
            if (isWritable()) {
                try {
                    // close() flushes the buffer and closes the file even if the flush fails.
                    mBufferedWriter.close();
                    // Clearing the writer makes isWritable false, so a repeated completion or
                    // later write does nothing.
                    mBufferedWriter = null;
                } catch (Exception e) {
                    Log.e(TAG, "Error on completing writer!");
                }
            }
        }

        private boolean isWritable() {
            return mStorageWritable && mFileCreated && mBufferedWriter != null;
        }

    }

    /**
     * Takes effect for file creation at the next startStreaming. Per-frame writes check the flag
     * each time, so disabling stops writing at once, but the file stays open until stopStreaming.
     */
    public void enableDataLogger() {
        mLoggingEnabled = true;
    }

    public void disableDataLogger() {
        mLoggingEnabled = false;
    }

}
