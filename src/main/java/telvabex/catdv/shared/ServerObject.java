package telvabex.catdv.shared;

import java.io.Serializable;

import telvabex.common.data.annotations.DbColumn;

/**
 * Base of the objects the server stores and sends to its clients. Two objects are equal when they
 * are of the same class and have the same ID.
 */
public abstract class ServerObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// Negative column numbers put id and seq before the subclass's columns.
	@DbColumn(name = "id", id = true, n = -2)
	public int ID;
	@DbColumn(name = "seq", seqNo = true, n = -1)
	public int seqNo;

	public ServerObject(int id) {
		this.ID = id;
	}

	void appendParams(StringBuffer buff) {
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer(getClass().getSimpleName());
		buff.append("[ID=").append(ID).append(",seq=").append(seqNo);
		appendParams(buff);
		return buff.append("]").toString();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((ServerObject) o).ID == ID;
	}

	@Override
	public int hashCode() {
		return ID;
	}
}
