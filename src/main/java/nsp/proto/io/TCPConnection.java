/*
 * Adapts an AsynchronousSocketChannel to Promise/Eventual results, wrapping each CompletionHandler
 * callback so that it completes a Promise. connect opens the channel on a group built from the
 * supplied pool; read and write throw IllegalStateException while no socket is set. disconnect
 * closes the channel and clears the field, and close does this only when a socket is present.
 */
package nsp.proto.io;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import nsp.common.future.Eventual;
import nsp.common.future.Promise;

public class TCPConnection
implements StreamConnection, AutoCloseable {
  private static final Logger logger = Logger.getLogger(TCPConnection.class.getName());
  private final ExecutorService threadPool;
  private AsynchronousSocketChannel socket;
  
  public TCPConnection(ExecutorService threadPool) {
    this.threadPool = threadPool;
  }
  
  public Eventual<Void> connect(SocketAddress address) {
    try {
      // A new channel group backed by the shared pool is created on every connect call.
      this.socket = AsynchronousSocketChannel.open(
          AsynchronousChannelGroup.withThreadPool(threadPool));
    } catch (IOException e) {
      return Eventual.fromException(e);
    }
    
    final Promise<Void> future = new Promise<>();
    socket.connect(address, null, new CompletionHandler<Void, Void>() {

      @Override
      public void completed(Void result, Void attachment) {
        future.setValue(result);
      }

      @Override
      public void failed(Throwable exc, Void attachment) {
        // A failed connect closes the channel and clears the field, so isConnected then reports
        // false; only Exception subclasses reach the promise.
        disconnect();
        if (exc instanceof Exception)
          future.setException((Exception) exc);
        else
          logger.log(Level.SEVERE, "Unexpected error", exc);
      }
      
    });
    
    return future.getEventual();
  }
  
  /**
   * Close errors are logged rather than thrown, and the field is cleared either way.
   */
  public void disconnect() {
    try {
      socket.close();
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Exception when closing", e);
    }
    socket = null;
  }
  
  /**
   * True as soon as connect has opened the channel, which is before the connection completes.
   */
  public boolean isConnected() {
    if (this.socket != null)
      return true;
    else
      return false;
  }
  
  @Override
  public Eventual<Integer> write(ByteBuffer buf) {
    if (this.socket == null)
      throw new IllegalStateException("Not connected");
    
    final Promise<Integer> future = new Promise<>();
    // The count reported may be less than buf had remaining; callers that need everything sent
    // must loop, as StreamRawPacketIO does.
    socket.write(buf, null, new CompletionHandler<Integer, Void>() {

      @Override
      public void completed(Integer bytesWritten, Void nul) {
        future.setValue(bytesWritten);
      }

      @Override
      public void failed(Throwable ex, Void nul) {
        future.setException((Exception) ex);
      }
      
    });
    
    return future.getEventual();
  }

  @Override
  public Eventual<Integer> read(ByteBuffer buf) {
    if (this.socket == null)
      throw new IllegalStateException("Not connected");
    
    final Promise<Integer> future = new Promise<>();
    socket.read(buf, null, new CompletionHandler<Integer, Void>() {

      @Override
      public void completed(Integer bytesRead, Void nul) {
        future.setValue(bytesRead);
      }

      @Override
      public void failed(Throwable ex, Void nul) {
        future.setException((Exception) ex);
      }
      
    });
    
    return future.getEventual();
  }

  /**
   * The null check makes repeated close calls do nothing.
   */
  @Override
  public void close() {
    if (this.socket != null)
      disconnect();
  }
}
