/*
 * Holds one quest and its state, and when notify is nonzero, posts a TextLine to
 * GameCanvas.messageHistory on each state change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Task {

	// 1 claimed, 2 completed, 3 abandoned
	public int state;
	public int taskId;
	public String name;
	public String details;
	public TaskRequirements requirements;
	public TaskRewards taskRewards;
	public int notify;

	public Task(int taskId, int notify, String name, String details) {
		this.taskId = taskId;
		this.notify = notify;
		this.name = name;
		this.details = details;
	}
	
	/**
	 * Requirements are read before rewards, so the stream must hold them in that order.
	 */
	public void readFrom(DataInputStream dis) throws IOException {
		requirements = new TaskRequirements();
		requirements.readData(dis);
		taskRewards = new TaskRewards();
		taskRewards.read(dis);
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Sets state 2, and only tasks with a nonzero notify log a message.
	 */
	public void complete() {
		state = 2;
		if (notify != 0) {
			GameCanvas.messageHistory.addElement(new TextLine(
					new StringBuffer().append("任务").append(name).append("完成")
							.toString()));
		}
	}
	
	/**
	 * Sets state 3, the abandoned state, with the same notify rule.
	 */
	public void abandon() {
		state = 3;
		if (notify != 0) {
			GameCanvas.messageHistory.addElement(new TextLine(
					new StringBuffer().append("放弃任务：").append(name)
							.toString()));
		}
	}
	
	/**
	 * Sets state 1, the claimed state, logging the task name when notify is set.
	 */
	public void claim() {
		state = 1;
		if (notify != 0) {
			GameCanvas.messageHistory.addElement(new TextLine(
					new StringBuffer().append("领取任务：").append(name)
							.toString()));
		}
	}	
}
