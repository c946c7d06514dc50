package app.agent;

public final class AgentPayload {
    public Object name;
}
