/*
 * Turns a byte-stream connection into a sequence of raw packets. A read fills a buffer from the
 * allocator, hands it to the splitter and queues the packets it returns, so each read yields the
 * next queued packet. Reads and writes each form their own chain, and each new operation is
 * composed onto the previous one's future so it starts only after that one finishes. Failures are
 * passed to the caller but replaced by null in the stored tail, so one failed operation does not
 * block later ones. Writes repeat until the buffer has no bytes left.
 */
package nsp.proto.io;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import nsp.common.ArraySegment;
import nsp.common.func.UnsafeFunc1;
import nsp.common.future.Eventual;

public class StreamRawPacketIO
implements PacketIO<ArraySegment> {
  private final StreamConnection conn;
  private final PacketSplitter splitter;
  private final ReadBufferAllocator allocator;
  private final LinkedList<ArraySegment> packets;
  /**
   * Tail of the read chain: the next read composes onto it, so reads run one at a time and in call
   * order.
   */
  private Eventual<ArraySegment> lastRead;
  private Eventual<Void> lastWrite;
  
  public StreamRawPacketIO(StreamConnection conn, PacketSplitter splitter,
                           ReadBufferAllocator allocator) {
    this.conn = conn;
    this.splitter = splitter;
    // The splitter's own allocator wins over the one passed in; if both are null, construction
    // fails with IllegalArgumentException.
    this.allocator = getAllocator(allocator, splitter);
    this.packets = new LinkedList<>();
    // Both tails start as already-completed null futures, so the first read and the first write
    // begin at once.
    this.lastRead = Eventual.fromValue(null);
    this.lastWrite = Eventual.fromValue(null);
  }
  
  private ReadBufferAllocator getAllocator(
      ReadBufferAllocator allocator, PacketSplitter splitter) {
    // Splitter recommended buffer has strong priority
    if (splitter.getBufferAllocator() != null)
      return splitter.getBufferAllocator();
    
    // The presented buffer comes in second
    if (allocator != null)
      return allocator;
    
    // Otherwise cannot interact
    throw new IllegalArgumentException("No suitable buffer allocator");
  }

  @Override
  public synchronized Eventual<ArraySegment> read() {
    // Synchronized so that reading the tail and replacing it happens as one step; two concurrent
    // callers still get two chained reads.
    Eventual<ArraySegment> readFuture = lastRead
        .composeSuccess(new UnsafeFunc1<Eventual<ArraySegment>, ArraySegment>() {

      @Override
      public Eventual<ArraySegment> invoke(ArraySegment seg) {
        return readOne(allocator);
      }
      
    });
    
    // Swallow exceptions so it does not fail the next reads
    lastRead = readFuture.applyFailure(Exception.class, new UnsafeFunc1<ArraySegment, Exception>() {

      @Override
      public ArraySegment invoke(Exception param) throws Exception {
        return null;
      }
      
    });
    
    // The caller gets the unmapped future and so still sees the failure; only the stored tail has
    // it turned into null.
    return readFuture;
  }

  @Override
  public synchronized Eventual<Void> write(
      final ArraySegment packet) {
    Eventual<Void> writeFuture = lastWrite
        .composeSuccess(new UnsafeFunc1<Eventual<Void>, Void>() {

      @Override
      public Eventual<Void> invoke(Void nil) {
        return writeFully(packet.asByteBuffer());
      }
      
    });
    
    // Swallow exceptions so it does not fail the next writes
    lastWrite = writeFuture.applyFailure(Exception.class, new UnsafeFunc1<Void, Exception>() {

      @Override
      public Void invoke(Exception param) throws Exception {
        return null;
      }
      
    });
    
    return writeFuture;
  }
  
  /**
   * One buffer fill can give the splitter several packets, so leftover queued packets are served
   * first without touching the connection.
   */
  private Eventual<ArraySegment> readOne(final ReadBufferAllocator allocator) {
    // Check already-present packets
    if (packets.size() != 0)
      return Eventual.fromValue(packets.removeFirst());
    
    // A fresh buffer is taken from the allocator for each fill.
    return readFully(allocator.getBuffer())
        .composeSuccess(new ReadOneTask(allocator));
  }
  
  /**
   * Loops until the splitter gives at least one packet: when a fill produces none, it reads
   * another fresh buffer and composes itself again, so it relies on the splitter keeping
   * incomplete bytes between calls.
   */
  private class ReadOneTask
  implements UnsafeFunc1<Eventual<ArraySegment>, ReadBuffer> {
    private final ReadBufferAllocator allocator;
    
    public ReadOneTask(ReadBufferAllocator allocator) {
      this.allocator = allocator;
    }

    @Override
    public Eventual<ArraySegment> invoke(ReadBuffer readBuffer) {
      // Read in the buffer first
      packets.addAll(splitter.split(readBuffer));
      
      // Got something!
      if (packets.size() != 0)
        return Eventual.fromValue(packets.removeFirst());
      
      // Nothing
      return readFully(allocator.getBuffer())
          .composeSuccess(this);
    }
  }
  
  /**
   * Reads into the part of the buffer not yet filled.
   */
  private Eventual<ReadBuffer> readFully(ReadBuffer readBuf) {
    return conn.read(readBuf.getSegmentToRead().asByteBuffer())
        .composeSuccess(new ReadFullyTask(readBuf));
  }
  
  
  private class ReadFullyTask
  implements UnsafeFunc1<Eventual<ReadBuffer>, Integer> {
    private final ReadBuffer readBuf;
    
    public ReadFullyTask(ReadBuffer readBuf) {
      this.readBuf = readBuf;
    }

    /**
     * Repeats reads into the remaining segment until advance reports true, then passes the buffer
     * on.
     */
    @Override
    public Eventual<ReadBuffer> invoke(Integer bytesRead) throws Exception {
      // Advance
      if (readBuf.advance(bytesRead))
        return Eventual.fromValue(readBuf);
      
      // Progressive partial read
      else
        return conn.read(readBuf.getSegmentToRead().asByteBuffer())
            .composeSuccess(this);
    }
  }
  
  private Eventual<Void> writeFully(final ByteBuffer writeBuf) {
    return conn.write(writeBuf)
        .composeSuccess(new WriteFullyTask(writeBuf));
  }
  
  /**
   * conn.write moves the ByteBuffer's position, so the loop ends when hasRemaining is false; for
   * example, 12 bytes sent 4 at a time take three writes.
   */
  private class WriteFullyTask
  implements UnsafeFunc1<Eventual<Void>, Integer> {
    private final ByteBuffer writeBuf;
    
    public WriteFullyTask(ByteBuffer writeBuf) {
      this.writeBuf = writeBuf;
    }

    @Override
    public Eventual<Void> invoke(Integer bytesWritten) {
      // Write remaining bits
      if (writeBuf.hasRemaining())
        return conn.write(writeBuf)
            .composeSuccess(this);
      
      // Complete
      return Eventual.fromValue(null);
    }
  }
}
