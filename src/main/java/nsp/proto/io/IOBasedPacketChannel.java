/*
 * Runs a packet I/O as a channel with a continuous read loop and a serialized write queue.
 * insertPacket queues a packet with a promise that completes true once it is written, or false if
 * the channel fails. The writing flag allows one write in flight, and each finished write starts
 * the next. start enables both loops, and packets queued before start are written once it runs.
 * The first failure in either loop fails every pending write and passes I/O errors to the rescuer.
 */
package nsp.proto.io;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import nsp.common.func.SafeProc1;
import nsp.common.func.UnsafeFunc1;
import nsp.common.future.Eventual;
import nsp.common.future.Promise;

public class IOBasedPacketChannel<P> implements PacketChannel<P> {
	private final PacketIO<P> io;
	private final BlockingQueue<PendingPacket<P>> writeQueue;
	/**
	 * The packet whose write is in flight, kept so that a failure can complete its promise with
	 * false.
	 */
	private PendingPacket<P> pendingPacket;
	private final AtomicBoolean looping;
	private final AtomicBoolean writing;
	private final AtomicBoolean failed;
	private SafeProc1<IOException> rescuer;
	private SafeProc1<P> handler;

	public IOBasedPacketChannel(PacketIO<P> io) {
		this.io = io;
		this.writeQueue = new LinkedBlockingQueue<>();
		this.looping = new AtomicBoolean(false);
		this.writing = new AtomicBoolean(false);
		this.failed = new AtomicBoolean(false);
	}

	public Eventual<Boolean> insertPacket(P packet) {
		Promise<Boolean> promise = new Promise<>();
		writeQueue.add(new PendingPacket<>(packet, promise));
		// After a failure nothing writes the queue, so fail what is in it, this packet included
		if (failed.get()) {
			PendingPacket<P> pending = null;
			while ((pending = writeQueue.poll()) != null) {
				pending.getPromise().setValue(false);
			}
		}
		rescue(loopWriting());
		return promise.getEventual();
	}

	@Override
	public void start(SafeProc1<P> handler, final SafeProc1<IOException> rescuer) {
		// Allows only one start until stop clears the flag.
		if (!this.looping.compareAndSet(false, true)) {
			throw new RuntimeException("Already started");
		}
		// Clears a failure from an earlier run so both loops can resume.
		this.failed.set(false);
		this.handler = handler;
		this.rescuer = rescuer;
		rescue(loopWriting());
		rescue(loopReading());
	}

	public void stop() {
		looping.set(false);
		writing.set(false);
	}

	private Eventual<Void> loopReading() {
		if (!looping.get() || failed.get()) {
			return Eventual.<Void>fromValue(null);
		}
		return io.read().composeSuccess(new UnsafeFunc1<Eventual<Void>, P>() {
			public Eventual<Void> invoke(P packet) {
				// The next read is issued only after the handler returns, so packets are handled
				// one at a time and in order.
				handler.invoke(packet);
				return loopReading();
			}
		});
	}

	private Eventual<Void> loopWriting() {
		// Claims the single writer slot. A caller that loses the race returns at once and leaves
		// the current writer to drain the queue.
		if (!writing.compareAndSet(false, true)) {
			return Eventual.<Void>fromValue(null);
		}
		if (!looping.get() || failed.get()) {
			writing.set(false);
			return Eventual.<Void>fromValue(null);
		}
		pendingPacket = writeQueue.poll();
		if (pendingPacket == null) {
			writing.set(false);
			return Eventual.<Void>fromValue(null);
		}

		return io.write(pendingPacket.getPacket()).composeSuccess(new UnsafeFunc1<Eventual<Void>, Void>(){
			public Eventual<Void> invoke(Void nul) {
				pendingPacket.getPromise().setValue(true);
				// The slot is released before the recursive call so that call can claim it again.
				writing.set(false);
				return loopWriting();
			}
		});
	}

	// On the first failure, fail every pending write, then hand I/O errors to the rescuer
	private void rescue(Eventual<Void> future) {
		future
					.applyFailure(Exception.class, new UnsafeFunc1<Void, Exception>() {
						public Void invoke(Exception param) throws Exception {
							// Only the first failure drains the queue; later failures return null
							// here.
							if (!failed.compareAndSet(false, true)) {
								return null;
							}
							if (pendingPacket != null) {
								pendingPacket.getPromise().setValue(false);
							}
							PendingPacket<P> packet = null;
							while ((packet = writeQueue.poll()) != null) {
								packet.getPromise().setValue(false);
							}
							throw param;
						}
					})
					.applyFailure(IOException.class, new UnsafeFunc1<Void, IOException>() {
						public Void invoke(IOException param) throws Exception {
							rescuer.invoke(param);
							return null;
						}
					})
					.throwAll();
	}

	private static class PendingPacket<P> {

		private final P packet;
		private final Promise<Boolean> promise;

		public PendingPacket(P packet, Promise<Boolean> promise) {
			this.packet = packet;
			this.promise = promise;
		}

		public P getPacket() {
			return packet;
		}

		public Promise<Boolean> getPromise() {
			return promise;
		}
	}
}
