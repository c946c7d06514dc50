package app.agent;

public final class AgentPayload {
    public String name;
}
