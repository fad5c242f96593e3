package com.norretro.bluetoothunityapi;

import static com.norretro.bluetoothunityapi.Boards.await;
import static com.norretro.bluetoothunityapi.Boards.received;
import static com.norretro.bluetoothunityapi.Boards.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Each stream mode on a classic helper connected to a board's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamModesTest {
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private ClassicBluetoothHelper helper;

    @Before
    public void connect() {
        activity = Boards.playerActivity();
        helper = Boards.connectedClassic(activity, recorder);
    }

    @After
    public void disconnect() {
        helper.disconnect();
    }

    private void expectMessages(String... messages) {
        await(() -> recorder.data.size() >= messages.length);
        assertEquals(Arrays.asList(messages), recorder.data);
    }

    @Test
    public void oneCharTerminatorCutsMessagesAndAppendsIt() throws Exception {
        helper.setTerminatorBasedStream("\n");
        helper.startListening();
        send(helper, "he".getBytes(), "llo\nwor".getBytes(), "ld\n".getBytes());
        expectMessages("hello", "world");

        helper.sendData("ping");
        assertArrayEquals("ping\n".getBytes(), received(helper));
    }

    @Test
    public void terminatorStringSplitAcrossChunksStillCuts() throws Exception {
        helper.setTerminatorBasedStream("\r\n");
        helper.startListening();
        send(helper, "one\r".getBytes(), "\ntwo\r\nthr".getBytes(), "ee\r\n".getBytes());
        expectMessages("one", "two", "three");

        helper.sendData("ping");
        assertArrayEquals("ping\r\n".getBytes(), received(helper));
    }

    @Test
    public void bytesTerminatorKeepsAPartialMatchThatIsNotOne() throws Exception {
        helper.setTerminatorBasedStream(new byte[] {13, 10});
        helper.startListening();
        send(helper, new byte[] {1, 13}, new byte[] {2, 13}, new byte[] {10});
        expectMessages("\u0001\r\u0002");

        helper.sendData(new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8, 13, 10}, received(helper));
    }

    @Test
    public void fixedLengthKeepsTheRestForTheNextMessage() throws Exception {
        helper.setFixedLengthBasedStream(3);
        helper.startListening();
        send(helper, "abcd".getBytes(), "efghi".getBytes());
        expectMessages("abc", "def", "ghi");

        helper.sendData("xyz");
        assertArrayEquals("xyz".getBytes(), received(helper));
    }

    @Test
    public void lengthPrefixedMessageSplitOverChunks() throws Exception {
        helper.setLengthBasedStream();
        helper.startListening();
        send(helper, new byte[] {5, 'h', 'e'}, new byte[] {'l', 'l'}, new byte[] {'o', 0, 2, 'o', 'k'});
        expectMessages("hello", "", "ok");

        byte[] longMessage = new byte[200];
        Arrays.fill(longMessage, (byte) 'a');
        helper.sendData(longMessage);
        byte[] sent = received(helper);
        assertEquals(200, sent[0] & 0xFF);
        assertArrayEquals(longMessage, Arrays.copyOfRange(sent, 1, sent.length));
    }

    @Test
    public void customManagerWaitsOnNullThenRaisesItsMessage() throws Exception {
        StringBuilder pending = new StringBuilder();
        helper.setCustomStreamManager(chunk -> {
            pending.append(new String(chunk));
            if (pending.indexOf("!") < 0)
                return null;
            byte[] message = pending.toString().toUpperCase().getBytes();
            pending.setLength(0);
            return message;
        });
        helper.startListening();
        send(helper, "hi".getBytes(), " there!".getBytes());
        expectMessages("HI THERE!");

        helper.sendData("raw");
        assertArrayEquals("raw".getBytes(), received(helper));
    }

    @Test
    public void appendFalseSendsTheDataBare() throws Exception {
        List<Runnable> setters = Arrays.asList(
                () -> helper.setTerminatorBasedStream("\n", false),
                () -> helper.setTerminatorBasedStream("\r\n", false),
                () -> helper.setTerminatorBasedStream(new byte[] {13, 10}, false));
        for (Runnable setter : setters) {
            helper.streamManager = null;
            setter.run();
            helper.sendData("bare");
            assertArrayEquals("bare".getBytes(), received(helper));
        }
    }

    @Test
    public void nullOrEmptyOneCharTerminatorMeansByteZero() throws Exception {
        helper.setTerminatorBasedStream((String) null);
        helper.startListening();
        send(helper, new byte[] {'a', 0, 'b'}, new byte[] {0});
        expectMessages("a", "b");
        helper.sendData("c");
        assertArrayEquals(new byte[] {'c', 0}, received(helper));

        helper.streamManager = null;
        helper.setTerminatorBasedStream("");
        helper.sendData("d");
        assertArrayEquals(new byte[] {'d', 0}, received(helper));
    }

    @Test
    public void firstStreamSetterWins() throws Exception {
        helper.setFixedLengthBasedStream(2);
        helper.setTerminatorBasedStream("\n");
        helper.setLengthBasedStream();
        helper.startListening();
        send(helper, "ab\nc".getBytes());
        expectMessages("ab", "\nc");
    }

    @Test
    public void listeningAndSendingNeedAConnectionAndAMode() {
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, helper::startListening);
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, () -> helper.sendData("x"));
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, () -> helper.sendData(new byte[] {1}));

        helper.setTerminatorBasedStream("\n");
        helper.disconnect();
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, helper::startListening);
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.sendData("x"));
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.sendData(new byte[] {1}));
    }
}
