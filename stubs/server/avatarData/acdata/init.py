# Start-up script of the engine's data (placeholder: the engine stand-in runs nothing)
print('acdata loaded')
