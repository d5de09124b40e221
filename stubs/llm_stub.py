#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat endpoint (Ollama, LM Studio or a remote API).

No language model can run on these machines, so this small server takes the model's place for
GalreVia Studio's agent. It answers POST /v1/chat/completions on 127.0.0.1 in the OpenAI response
shape. The answer is computed from the request: the first fenced code block of the conversation's
first user message (the task) when it has one, else a GalreVia script that prints the task's text.

Usage: python3 stubs/llm_stub.py [port]    (default 11434, the studio's default URL)
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FENCE = re.compile(r"```[^\n]*\n(.*?)```", re.S)


def galrevia_string(text):
    for raw, escaped in (("\\", "\\\\"), ('"', '\\"'), ("\n", "\\n"), ("\r", "\\r"), ("\t", "\\t")):
        text = text.replace(raw, escaped)
    return '"' + text + '"'


def answer(messages):
    task = next((m.get("content", "") for m in messages if m.get("role") == "user"), "")
    block = FENCE.search(task)
    script = block.group(1).strip() if block else "print(" + galrevia_string(task) + ")"
    return "```galrevia\n" + script + "\n```"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        body = json.dumps({
            "id": "chatcmpl-stub",
            "object": "chat.completion",
            "created": int(time.time()),
            "model": request.get("model", ""),
            "choices": [{
                "index": 0,
                "message": {"role": "assistant", "content": answer(request.get("messages", []))},
                "finish_reason": "stop",
            }],
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 11434
    print(f"LLM stand-in listening on http://127.0.0.1:{port}/v1")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
