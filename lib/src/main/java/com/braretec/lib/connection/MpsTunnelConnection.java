package com.braretec.lib.connection;

/**
 * A link to a slave device behind an MPS master: every line goes through the master's link.
 */
public class MpsTunnelConnection implements ICommConnection {
	private static final int ANSWER_TIMEOUT = 2000;

	private final ICommConnection base;
	private final String slaveEID;
	private boolean connected = false;

	/**
	 * @param base the link to the MPS master
	 * @param slaveEID the EID of the slave, or null when the slave link was opened by hand
	 */
	public MpsTunnelConnection(ICommConnection base, String slaveEID) {
		this.base = base;
		this.slaveEID = slaveEID;
	}

	@Override
	public void connect() throws CommConnectionException {
		if (connected)
			return;
		base.connect();
		// With a null EID, no tunnel command is sent and the master's link is used as it is.
		if (slaveEID != null) {
			base.sendLine("T " + slaveEID);
			String answer = base.receiveLine(ANSWER_TIMEOUT);
			// On a refusal, or no answer within 2 seconds, the master's link is closed before
			// throwing.
			if (!"OK".equals(answer)) {
				base.disconnect();
				throw new CommConnectionException("The MPS master refused the tunnel to slave " + slaveEID,
						answer != null ? answer : "no answer");
			}
		}
		connected = true;
	}

	@Override
	public void disconnect() throws CommConnectionException {
		// Always closes the master's link, even if this tunnel never connected. No command ends
		// the tunnel first.
		connected = false;
		base.disconnect();
	}

	/**
	 * Does nothing: the master's link keeps its rate.
	 */
	@Override
	public void setBaudrate(int baudrate) {
	}

	@Override
	public void sendLine(String line) throws CommConnectionException {
		// Lines pass through unchanged; framing and buffering belong to the master's link.
		base.sendLine(line);
	}

	@Override
	public String receiveLine(int timeout) throws CommConnectionException {
		return base.receiveLine(timeout);
	}
}
