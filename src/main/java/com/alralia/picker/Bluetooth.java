/*
 * Connects to the paired scanner whose name was saved at login and streams its lines to the UI
 * thread. findBT must return true before openBT, because openBT uses the device that findBT
 * stores. openBT then starts a daemon reader thread, and closeBT stops that thread and its socket.
 */
package com.alralia.picker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * The Bluetooth barcode scanner named at login (Global.UserInfo.g_MUB): each line that it sends
 * reaches MainActivity.btHandler as message 1973.
 */
public class Bluetooth {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private Thread worker;

    public Bluetooth(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean findBT() {
        // A null adapter (no Bluetooth on the device) or a disabled one gives false without
        // searching.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // Only paired devices are searched, with no discovery; the first whose name matches
        // exactly, case included, is kept.
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            if (Global.UserInfo.g_MUB.equals(bonded.getName())) {
                device = bonded;
                return true;
            }
        }
        return false;
    }

    public void openBT() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // connect blocks until linked and throws IOException on failure, so no reader starts for a
        // failed link.
        socket.connect();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    // readLine drops the line ending, so "3800002000010\r\n" arrives as
                    // "3800002000010".
                    while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                        MainActivity.btHandler.obtainMessage(1973, line).sendToTarget();
                    }
                } catch (IOException e) {
                    // the socket was closed
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    public void closeBT() throws IOException {
        if (worker != null) {
            worker.interrupt();
        }
        // Closing the socket makes a blocked readLine throw, which ends the reader loop.
        if (socket != null) {
            socket.close();
        }
    }
}
