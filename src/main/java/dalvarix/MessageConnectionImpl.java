package dalvarix;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * 短信息连接实现
 * 
 * 
 */
public class MessageConnectionImpl implements MessageConnection {
	public void close() throws IOException {
	
	}

	/**
	 * 短信息连接类型
	 */
	private final String type;

	/**
	 * 收到短信息时使用的监听器对象，如果没有设置则为null
	 */
	private MessageListener listener;
	
	/**
	 * 发送短信息的延时（毫秒）
	 */
	private static final long TIMER_LENGTH = 500;

	/*
	 * (非 Javadoc)
	 * 
	 * 创建新的短信息连接
	 * 
	 * @param type
	 *            短信息连接类型
	 */
	public MessageConnectionImpl(String type) {
		this.type = type;
		this.listener = null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * javax.wireless.messaging.MessageConnection#newMessage(java.lang.String)
	 */
	public Message newMessage(String messageType) {
		if (MessageConnection.TEXT_MESSAGE.equals(messageType)) {
			return new TextMessageImpl(messageType, null);
		} else if (MessageConnection.BINARY_MESSAGE.equals(messageType)) {
			return new BinaryMessageImpl(messageType, null);
		} else {
			return null;
		}
	}

	public Message newMessage(String messageType, String address) {
		Message message = newMessage(messageType);
		if (message != null) {
			message.setAddress(address);
		}
		return message;
	}

	/*
	 * 模拟连接不接收短信息
	 */
	public Message receive() throws IOException, InterruptedIOException {
		return null;
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		this.listener = listener;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * 模拟发送短信息：等待延时后打印提示
	 * 
	 * @see
	 * javax.wireless.messaging.MessageConnection#send(javax.wireless.messaging
	 * .Message)
	 */
	public void send(Message message) throws IOException,InterruptedIOException {
		// A null message is the only input that is rejected. Every other message takes the same
		// simulated path.
		if (message == null) {
			throw new IllegalArgumentException("parameter can not be null");
		}

			System.out.println("开始发送短信,请等待"+TIMER_LENGTH+"毫秒...");
			try{
				// Blocks the calling thread for TIMER_LENGTH ms. An interrupt is swallowed, so the
				// method still returns normally.
				Thread.sleep(TIMER_LENGTH);
			}catch(InterruptedException ie){
				//忽略它
			}
			System.out.println("发送完毕，请查看模拟器所显示的结果");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * 返回短信息的段数（文本按每段70字符估算）
	 * 
	 * @see
	 * javax.wireless.messaging.MessageConnection#numberOfSegments(javax.wireless
	 * .messaging.Message)
	 */
	public int numberOfSegments(Message message) {
		// Counts text at 70 characters per segment: empty text gives 1, 70 gives 1, 150 gives 3.
		// Any other message type always counts as one segment.
		if (message instanceof TextMessageImpl) {

			return (((TextMessageImpl) message).data.length() - 1) / 70 + 1;
		}
		return 1;

	}

}
