package main

// @title Greeter API
// @version 1.0
// @description Says hello over gRPC and its REST gateway.
// @BasePath /v1
func main() {}
